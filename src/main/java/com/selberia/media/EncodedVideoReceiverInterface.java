/*
 * Callback contract for encoded video: stream parameters with the NAL unit header length and
 * SPS/PPS buffers, timed encoded frames with a decoding time, metadata, and a reset.
 */
package com.selberia.media;

import java.nio.ByteBuffer;

public interface EncodedVideoReceiverInterface
{
    public void receiveEncodedVideoParameters(byte nalUnitHeaderLength, ByteBuffer spsBuffer, ByteBuffer ppsBuffer);
    public void receiveEncodedVideoFrame(ByteBuffer encodedBuffer, long presentationTimeUs, long dts);
    public void receiveEncodedVideoMetadata(VideoMetadata metadata);
    public void resetEncodedVideo();
}
