/*
 * Adds start with an output receiver, and stop, to the calls that receive encoded video.
 */
package com.selberia.media;

public interface VideoDecoderInterface extends EncodedVideoReceiverInterface
{
    public void start(VideoReceiverInterface output);
    public void stop();
}
