/*
 * Drives MCVideoDecoder with SPS and PPS, followed by small AVCC frames, and records what reaches
 * the output. The output gets textures of the stream's size with times in nanoseconds. Frames are
 * dropped until a key frame, and after a reset until new parameters and a key frame arrive. Empty
 * output buffers are released, and the frame texture is reused until a receiver takes it. The
 * tests also check Input's conversion from AVCC to Annex B.
 */
package com.selberia.media;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MCVideoDecoderTest {
    /**
     * NAL header bytes used in the frames below; Input marks a frame as a key frame when it holds
     * the kIDR unit.
     */
    private static final byte kIDR = 0x65;
    private static final byte kNonIDR = 0x41;
    private static final byte kSEI = 0x06;

    private final MCVideoDecoder decoder = new MCVideoDecoder();

    @Before
    public void setContext() {
        decoder.setContext(MCVideoDecoder.CurrentEGLContext());
    }

    @After
    public void stop() {
        decoder.stop();
    }

    @Test
    public void decodesFramesToTexturesWithMetadata() throws Exception {
        Recorders.Video receiver = new Recorders.Video();
        decoder.start(receiver);
        sendParameters();
        decoder.receiveEncodedVideoFrame(avcc(kIDR), 40000, 20000);
        VideoMetadata metadata = new VideoMetadata();
        decoder.receiveEncodedVideoMetadata(metadata);

        Recorders.waitUntil(() -> receiver.frames.size() == 1 && receiver.metadata.size() == 1);
        VideoFrameInterface frame = receiver.frames.get(0);
        assertTrue(frame instanceof SurfaceTextureVideoFrame);
        assertEquals(0x74787472, frame.pixelFormat()); // 'txtr'
        assertEquals(320, frame.width());
        assertEquals(480, frame.height());
        // The presentation time of 40000 us arrives as 40000000 ns; the second time argument,
        // 20000, does not reach the output.
        assertEquals(Arrays.asList(40000000L), receiver.times);
        assertEquals(metadata, receiver.metadata.get(0));
    }

    @Test
    public void dropsFramesUntilKeyFrameAndAgainAfterReset() throws Exception {
        Recorders.Video receiver = new Recorders.Video();
        decoder.start(receiver);
        sendParameters();
        // a frame's time is read when it is drawn, so each is awaited before the next is sent
        decoder.receiveEncodedVideoFrame(avcc(kNonIDR), 1, 1);
        // The non-IDR frame just before this one is dropped, so this key frame is the first
        // delivered.
        decoder.receiveEncodedVideoFrame(avcc(kIDR), 2, 2);
        Recorders.waitUntil(() -> receiver.frames.size() == 1);
        decoder.receiveEncodedVideoFrame(avcc(kNonIDR), 3, 3);
        Recorders.waitUntil(() -> receiver.frames.size() == 2);

        // After the reset, frames are dropped again: the key frame at 4 comes before the
        // parameters, the non-IDR frame at 5 comes before a key frame, and only 6 is delivered.
        decoder.resetEncodedVideo();
        decoder.receiveEncodedVideoFrame(avcc(kIDR), 4, 4);
        sendParameters();
        decoder.receiveEncodedVideoFrame(avcc(kNonIDR), 5, 5);
        decoder.receiveEncodedVideoFrame(avcc(kIDR), 6, 6);
        Recorders.waitUntil(() -> receiver.frames.size() == 3);
        assertEquals(Arrays.asList(2000L, 3000L, 6000L), receiver.times);
    }

    @Test
    public void releasesEmptyOutputBuffers() throws Exception {
        Recorders.Video receiver = new Recorders.Video();
        decoder.start(receiver);
        sendParameters();
        decoder.receiveEncodedVideoFrame(avcc(kIDR), 1, 1);
        Recorders.waitUntil(() -> receiver.frames.size() == 1);
        // empty frames decode to empty output buffers, more than the codec has
        for (int i = 0; i < 12; i++)
            decoder.receiveEncodedVideoFrame(ByteBuffer.allocate(0), 2 + i, 2 + i);
        decoder.receiveEncodedVideoFrame(avcc(kNonIDR), 20, 20);
        Recorders.waitUntil(() -> receiver.frames.size() == 2);
    }

    @Test
    public void reusesTextureUntilReceiverTakesIt() throws Exception {
        int[] taken = new int[4];
        Recorders.Video receiver = new Recorders.Video() {
            @Override
            public void receiveVideoFrame(VideoFrameInterface frame, long timeNS) {
                // The count before super records this frame is the frame's own index.
                int index = frames.size();
                // the receiver leaves the second frame's texture and takes the others
                if (index != 1)
                    taken[index] = frame.takeTexture();
                super.receiveVideoFrame(frame, timeNS);
            }
        };
        decoder.start(receiver);
        sendParameters();
        for (int i = 0; i < 4; i++) {
            decoder.receiveEncodedVideoFrame(avcc(i == 0 ? kIDR : kNonIDR), i, i);
            int count = i + 1;
            // Waiting after each frame keeps one frame in flight, so each draw sees its own time
            // and the texture state left by the frame before.
            Recorders.waitUntil(() -> receiver.frames.size() == count);
        }
        // a taken texture is never drawn into again; the one left was drawn into again for the
        // third frame, so no texture was made between the first and the third
        assertNotEquals(taken[0], taken[2]);
        assertNotEquals(taken[2], taken[3]);
        // With the first texture as T, frame 1 is drawn into a new T+1 and left there, frame 2 is
        // drawn into T+1 again and takes it, and frame 3 gets another new texture.
        assertEquals(taken[0] + 1, taken[2]);
    }

    @Test
    public void convertsAvccToAnnexB() {
        ByteBuffer frame = ByteBuffer.allocate(13);
        // Two NAL units with 4-byte lengths, SEI of 2 bytes and IDR of 3 bytes: 4+2+4+3 = 13
        // bytes.
        frame.putInt(2).put(kSEI).put((byte) 1).putInt(3).put(kIDR).put((byte) 2).put((byte) 3);
        frame.flip();
        MCVideoDecoder.Input input = decoder.new Input(frame, (byte) 4, 7);
        // Each 4-byte length becomes a 3-byte 00 00 01 start code, so 13 bytes shrink to 11, and
        // the IDR unit makes the frame a key frame.
        assertArrayEquals(new byte[] { 0, 0, 1, kSEI, 1, 0, 0, 1, kIDR, 2, 3 }, bytes(input.buffer));
        assertTrue(input.isKeyFrame);
        assertEquals(7, input.presentationTime);

        assertFalse(decoder.new Input(avcc(kNonIDR), (byte) 4, 0).isKeyFrame);

        // only 4-byte NAL unit lengths are understood
        MCVideoDecoder.Input shortLengths = decoder.new Input(ByteBuffer.wrap(new byte[] { 0, 2, kIDR, 1 }), (byte) 2, 0);
        assertEquals(0, shortLengths.buffer.remaining());
        assertFalse(shortLengths.isKeyFrame);
    }

    private void sendParameters() {
        decoder.receiveEncodedVideoParameters((byte) 4, ByteBuffer.wrap(new byte[] { 0x67, 0x42, 0x00, 0x1e }),
                                              ByteBuffer.wrap(new byte[] { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 }));
    }

    /**
     * One NAL unit with a 4-byte length of 4: the header followed by three fixed payload bytes.
     */
    private static ByteBuffer avcc(byte header) {
        ByteBuffer frame = ByteBuffer.allocate(8);
        frame.putInt(4).put(header).put((byte) 0x88).put((byte) 0x84).put((byte) 0x21);
        frame.flip();
        return frame;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
