/*
 * Checks that ATAudioMixer writes what AudioMixerPlayback mixes into an AudioTrack, pass after
 * pass, and writes nothing once stopped. Robolectric's AudioTrack shadow reports each write, with
 * its bytes and format, to a listener. For 1, 2 and 6 requested channels, the test checks the
 * sample rate, the channel mask, and that the first three writes equal what the playback fills for
 * the same frame count and time.
 */
package com.selberia.media;

import android.media.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ATAudioMixerTest {
    /**
     * Copy-on-write lists, because the listener appends from the thread writing to AudioTrack
     * while the test thread reads them.
     */
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final List<AudioFormat> formats = new CopyOnWriteArrayList<>();

    @Test
    public void writesMixerPcmUntilStopped() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writes.add(data);
            formats.add(format);
        });
        AudioMixerPlayback playback = new AudioMixerPlayback();

        // Each row holds the requested channels, the expected mask and the channels actually
        // mixed; six channels fall back to stereo.
        int[][] channelsAndMasks = {
            { 1, AudioFormat.CHANNEL_OUT_MONO, 1 },
            { 2, AudioFormat.CHANNEL_OUT_STEREO, 2 },
            { 6, AudioFormat.CHANNEL_OUT_STEREO, 2 },
        };
        for (int[] c : channelsAndMasks) {
            writes.clear();
            formats.clear();
            ATAudioMixer mixer = new ATAudioMixer(playback, c[0]);
            mixer.start();
            Recorders.waitUntil(() -> writes.size() >= 3);
            mixer.stop();
            int written = writes.size();
            // A write that came late after stop would show up during this wait, so the count must
            // stay the same.
            Thread.sleep(50);
            assertEquals("writes after stop", written, writes.size());

            assertEquals(playback.sampleRate(), formats.get(0).getSampleRate());
            assertEquals(c[1], formats.get(0).getChannelMask());

            // each pass writes the whole buffer the mixer filled, from its start
            int bytes = writes.get(0).length;
            ByteBuffer expected = ByteBuffer.allocateDirect(bytes);
            byte[] expectedBytes = new byte[bytes];
            for (int pass = 0; pass < 3; pass++) {
                // Pass n starts n whole buffers in: for example, at 48000 Hz a 1920-byte stereo
                // buffer holds 1920/2/2 = 480 frames, or 10000 us, so pass 2 starts at 20000 us.
                long audioTimeUs = (long) ((double) pass * bytes / 2 / c[2] / playback.sampleRate() * 1000000.0);
                // Fills the buffer from its start with the frame count, channel count and time the
                // mixer should have used for that pass.
                playback.getAudioFramesForPlayback(expected, bytes / 2 / c[2], c[2], audioTimeUs, 10000);
                // An absolute get from index 0 leaves the buffer's position unchanged, so the next
                // fill starts clean.
                expected.get(0, expectedBytes);
                assertArrayEquals("pass " + pass, expectedBytes, writes.get(pass));
            }
        }
    }
}
