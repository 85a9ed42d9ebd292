/*
 * Checks MCFileSource with tracks registered under a path in Robolectric's MediaExtractor shadow.
 * A video track reaches the output as frames with the track's size, and a file holding only an
 * audio track produces no frames.
 */
package com.selberia.media;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MCFileSourceTest {
    /**
     * A new source and recorder for each test; the After hook stops the source.
     */
    private final MCFileSource source = new MCFileSource();
    private final Recorders.Video receiver = new Recorders.Video();

    @After
    public void stop() {
        source.stop();
    }

    @Test
    public void playsVideoTrackToOutput() throws Exception {
        String path = "/sdcard/video.mp4";
        // Robolectric's extractor hands the track out in chunks of up to 512 bytes: three samples
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                                      MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 176, 144),
                                      new byte[1200]);
        source.addOutput(receiver);
        source.start(path, null);

        Recorders.waitUntil(() -> receiver.frames.size() == 3);
        source.join();
        // Every frame carries the 176x144 size of the registered format.
        for (VideoFrameInterface frame : receiver.frames) {
            assertEquals(176, frame.width());
            assertEquals(144, frame.height());
        }
    }

    @Test
    public void fileWithoutVideoTrackGivesNoFrames() throws Exception {
        String path = "/sdcard/audio.m4a";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                                      MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2),
                                      new byte[100]);
        source.addOutput(receiver);
        source.start(path, null);
        // No frame is awaited here; the empty check relies on join having waited until the source
        // finished with the file.
        source.join();
        assertTrue(receiver.frames.isEmpty());
    }
}
