/*
 * Checks MCAudioDecoder against a recording receiver. Parameters are passed on, and packets are
 * delivered in order with their times and sizes. Packets that come before supported parameters are
 * dropped, and the AAC config bytes built for a given channel count and rate match expected
 * values.
 */
package com.selberia.media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MCAudioDecoderTest {
    /**
     * JUnit makes a new decoder for each test, and the After hook stops it even when a test fails.
     */
    private final MCAudioDecoder decoder = new MCAudioDecoder();
    private final Recorders.Audio receiver = new Recorders.Audio();

    @After
    public void stop() {
        decoder.stop();
    }

    @Test
    public void decodesPacketsInOrderAfterParameters() throws Exception {
        decoder.start(receiver);
        decoder.receiveEncodedAudioParameters(AudioCodec.kAACLC, 2, 44100);
        decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(100), 1000);
        decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(200), 2000);

        Recorders.waitUntil(() -> receiver.times.size() == 2);
        assertEquals(Arrays.asList("2/44100"), receiver.parameters);
        assertEquals(Arrays.asList(1000L, 2000L), receiver.times);
        assertEquals(Arrays.asList(100, 200), receiver.sizes);
    }

    @Test
    public void dropsPacketsBeforeParametersAndForUnsupportedCodec() throws Exception {
        decoder.start(receiver);
        // Sent before any parameters, so this packet is dropped.
        decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(100), 1000);
        // kAAC parameters are still passed on, as the two entries checked below show, but packets
        // sent under them are dropped.
        decoder.receiveEncodedAudioParameters(AudioCodec.kAAC, 1, 48000);
        decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(100), 2000);
        decoder.receiveEncodedAudioParameters(AudioCodec.kAACLC, 1, 48000);
        decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(100), 3000);

        // Only the packet stamped 3000, sent after the kAACLC parameters, comes through.
        Recorders.waitUntil(() -> receiver.times.size() == 1);
        assertEquals(Arrays.asList("1/48000", "1/48000"), receiver.parameters);
        assertEquals(Arrays.asList(3000L), receiver.times);
    }

    @Test
    public void buildsAudioSpecificConfig() {
        // 44100 Hz is index 4 in the table: two bytes
        assertArrayEquals(new byte[] { 0x12, 0x10 }, config(2, 44100));
        // 44000 Hz is not: index 15, then the rate in 24 bits, then the channels
        assertArrayEquals(new byte[] { 0x17, (byte) 0x80, 0x55, (byte) 0xf0, 0x08 }, config(1, 44000));
    }

    private byte[] config(int channels, int sampleRate) {
        // Builds an Input directly, without start, and reads the config bytes it prepares from its
        // position to its limit.
        ByteBuffer buffer = decoder.new Input(AudioCodec.kAACLC, channels, sampleRate).buffer;
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
