/*
 * Native bridge the mixer thread uses to read the output sample rate and to fill buffers with
 * audio frames.
 */
package com.selberia.media;

import java.nio.ByteBuffer;

public class AudioMixerPlayback
{
    private long _nativeHandle = 0;
    
    public native void getAudioFramesForPlayback(ByteBuffer audioBuffer, int frames, int channels, long audioTime, long audioLatencyEstimate);

    public native int sampleRate();
}
