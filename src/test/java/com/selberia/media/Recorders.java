/*
 * Test receivers that append everything they are given to copy-on-write lists, because the code
 * under test calls them from its own threads while the test thread polls. waitUntil polls a
 * condition every 10 ms and fails the test with "timed out" once 10 seconds have passed.
 */
package com.selberia.media;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/* Receivers that record what reaches them, and a bounded wait for results from other threads. */
class Recorders {
    static class Audio implements AudioReceiverInterface {
        /**
         * Each parameters call is recorded as "channels/rate", for example "2/44100".
         */
        final List<String> parameters = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<Integer> sizes = new CopyOnWriteArrayList<>();

        @Override
        public void receiveAudioParameters(int channels, int sampleRate) {
            parameters.add(channels + "/" + sampleRate);
        }

        @Override
        public void receiveAudioFrames(ByteBuffer audioBuffer, long presentationTimeUs) {
            // Only the remaining byte count of each buffer is kept, not its data, and resetAudio
            // records nothing.
            times.add(presentationTimeUs);
            sizes.add(audioBuffer.remaining());
        }

        @Override
        public void resetAudio() {
        }
    }

    static class Video implements VideoReceiverInterface {
        /**
         * Frames are kept as received, so a test can read their size and pixel format afterwards.
         */
        final List<VideoFrameInterface> frames = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<VideoMetadata> metadata = new CopyOnWriteArrayList<>();

        @Override
        public void receiveVideoFrame(VideoFrameInterface frame, long timeNS) {
            frames.add(frame);
            times.add(timeNS);
        }

        @Override
        public void receiveVideoMetadata(VideoMetadata m) {
            metadata.add(m);
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after the condition comes out false, so a condition that
        // already holds returns at once, and a wait can overrun by up to one 10 ms sleep.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
