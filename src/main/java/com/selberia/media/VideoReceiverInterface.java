package com.selberia.media;

public interface VideoReceiverInterface
{
    /**
     * timeNS is the frame's presentation time in nanoseconds.
     */
    public void receiveVideoFrame(VideoFrameInterface frame, long timeNS);
    public void receiveVideoMetadata(VideoMetadata metadata);
}
