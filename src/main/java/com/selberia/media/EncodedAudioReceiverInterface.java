/*
 * Callback contract for encoded audio: codec, channel count and sample rate, then timed encoded
 * packets.
 */
package com.selberia.media;

import java.nio.ByteBuffer;

public interface EncodedAudioReceiverInterface
{
    public void receiveEncodedAudioParameters(int codec, int channels, int sampleRate);
    public void receiveEncodedAudioPacket(ByteBuffer audioBuffer, long presentationTimeUs);
}
