/*
  Stand-in for the native engine's audio mixer behind AudioMixerPlayback, as a Robolectric shadow:
  it mixes a 440 Hz tone at 48000 Hz.
 */
package com.selberia.media.stubs;

import com.selberia.media.AudioMixerPlayback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioMixerPlayback.class)
public class ShadowAudioMixerPlayback {
    private static final int kSampleRate = 48000;
    private static final double kToneHz = 440.0;

    @Implementation
    protected int sampleRate() {
        return kSampleRate;
    }

    /* Writes frames x channels 16-bit samples from the start of the buffer, as native code does by address. */
    @Implementation
    protected void getAudioFramesForPlayback(ByteBuffer audioBuffer, int frames, int channels, long audioTime, long audioLatencyEstimate) {
        ByteBuffer out = audioBuffer.duplicate().order(ByteOrder.nativeOrder());
        out.clear();
        for (int frame = 0; frame < frames; frame++) {
            double seconds = audioTime / 1000000.0 + (double) frame / kSampleRate;
            short sample = (short) (Math.sin(2.0 * Math.PI * kToneHz * seconds) * 8000.0);
            for (int channel = 0; channel < channels; channel++)
                out.putShort(sample);
        }
    }
}
