/*
 * Callback contract for decoded audio: format parameters, timed frame buffers, and a reset.
 */
package com.selberia.media;

import java.nio.ByteBuffer;

public interface AudioReceiverInterface
{
    public void receiveAudioParameters(int channels, int sampleRate);
    public void receiveAudioFrames(ByteBuffer audioBuffer, long presentationTimeUs);
    public void resetAudio();
}
