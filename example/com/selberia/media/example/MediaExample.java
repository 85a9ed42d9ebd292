/*
 * Runs five scenarios in turn from one Robolectric test, each feeding made-up input into one media
 * class after printing a heading for it. The scenarios are AAC-LC packets through MCAudioDecoder,
 * an ATAudioMixer playing into AudioTrack, H.264 parameters and frames through MCVideoDecoder, an
 * MP4 track registered with Robolectric's extractor played by MCFileSource, and FakeVideoSource.
 * Each scenario starts its object, sleeps so background threads can deliver, then stops it.
 * Nothing is asserted, so a run shows behaviour through printed lines rather than through pass or
 * fail.
 */
package com.selberia.media.example;

import android.media.AudioTrack;
import android.media.MediaFormat;

import com.selberia.media.ATAudioMixer;
import com.selberia.media.AudioCodec;
import com.selberia.media.AudioMixerPlayback;
import com.selberia.media.FakeVideoSource;
import com.selberia.media.MCAudioDecoder;
import com.selberia.media.MCFileSource;
import com.selberia.media.MCVideoDecoder;
import com.selberia.media.NativeAudioReceiver;
import com.selberia.media.NativeVideoReceiver;
import com.selberia.media.VideoMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/*
  Plays the native engine's part in each job with made-up input; the engine's stand-ins in stubs/
  print what reaches them. Run with: mvn -q test -Dtest=MediaExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
    @Test
    public void run() throws Exception {
        // The scenarios run on the test thread in this order, and each stops its object before the
        // next begins.
        audioDecoding();
        audioPlayback();
        videoDecoding();
        filePlayback();
        fakeVideoSource();
    }

    private static void audioDecoding() throws InterruptedException {
        System.out.println("== audio decoding: 3 AAC-LC packets of 100, 200 and 300 bytes");
        MCAudioDecoder decoder = new MCAudioDecoder();
        decoder.start(new NativeAudioReceiver());
        // Parameters go ahead of the packets, because MCAudioDecoderTest shows that packets sent
        // before them are dropped.
        decoder.receiveEncodedAudioParameters(AudioCodec.kAACLC, 2, 44100);
        for (int packet = 1; packet <= 3; packet++)
            decoder.receiveEncodedAudioPacket(ByteBuffer.allocate(100 * packet), packet * 23220L);
        // The sleep gives the decoder time to deliver the packets before stop.
        Thread.sleep(1000);
        decoder.stop();
    }

    private static void audioPlayback() throws InterruptedException {
        System.out.println("== audio playback: stereo for half a second");
        AtomicLong written = new AtomicLong();
        // Adds the length of every write made to an AudioTrack from here on to the counter.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> written.addAndGet(audioData.length));
        // The second argument is the channel count; ATAudioMixerTest shows that 2 gives a stereo
        // channel mask.
        ATAudioMixer mixer = new ATAudioMixer(new AudioMixerPlayback(), 2);
        mixer.start();
        Thread.sleep(500);
        mixer.stop();
        // The total depends on how many write passes fit in the half second, so it can differ
        // between runs.
        System.out.println("AudioTrack received " + written.get() + " bytes");
    }

    private static void videoDecoding() throws InterruptedException {
        System.out.println("== video decoding: SPS, PPS, a key frame at 0 us and a frame at 33333 us");
        MCVideoDecoder decoder = new MCVideoDecoder();
        decoder.setContext(MCVideoDecoder.CurrentEGLContext());
        decoder.start(new NativeVideoReceiver());
        decoder.receiveEncodedVideoParameters((byte) 4, ByteBuffer.wrap(new byte[] { 0x67, 0x42, 0x00, 0x1e }),
                                              ByteBuffer.wrap(new byte[] { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 }));
        // The 0x65 header is what MCVideoDecoderTest names kIDR, a key frame, and the first time
        // argument is the presentation time in microseconds.
        decoder.receiveEncodedVideoFrame(avcc((byte) 0x65, 200), 0, 0);
        // a frame's time is read when it is drawn, so frames come at a stream's pace
        Thread.sleep(33);
        // The 0x41 header is the test's kNonIDR; it is delivered only because a key frame came
        // before it.
        decoder.receiveEncodedVideoFrame(avcc((byte) 0x41, 100), 33333, 33333);
        decoder.receiveEncodedVideoMetadata(new VideoMetadata());
        Thread.sleep(1000);
        decoder.stop();
    }

    private static void filePlayback() throws InterruptedException {
        System.out.println("== file playback: a 320x240 video track of 1200 bytes");
        String path = "/sdcard/example.mp4";
        // Registers 1200 zero bytes as an AVC track for this path; MCFileSourceTest shows that
        // such a track reaches the output as three frames.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                                      MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240),
                                      new byte[1200]);
        MCFileSource source = new MCFileSource();
        source.addOutput(new NativeVideoReceiver());
        source.start(path, null);
        // frames reach the output on the looper thread, which join ends
        Thread.sleep(1000);
        source.join();
        source.stop();
    }

    private static void fakeVideoSource() throws InterruptedException {
        System.out.println("== engine's test video source: a tenth of a second");
        FakeVideoSource source = new FakeVideoSource();
        source.addOutput(new NativeVideoReceiver());
        source.start();
        Thread.sleep(100);
        source.stop();
        source.destroy();
    }

    // one NAL unit of the given header byte and size, with a 4-byte length in front
    private static ByteBuffer avcc(byte header, int size) {
        // Only the length and the header byte are written, and the other size - 1 payload bytes
        // stay zero; header 0x65 with size 200 gives 204 bytes: 00 00 00 c8, 65, then 199 zeros.
        ByteBuffer frame = ByteBuffer.allocate(4 + size);
        frame.putInt(size).put(header);
        // Using rewind instead of flip keeps the limit at capacity, so the zero payload after the
        // header stays part of the frame; flip would cut it to five bytes.
        frame.rewind();
        return frame;
    }
}
