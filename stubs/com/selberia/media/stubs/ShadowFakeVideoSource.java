/*
  Stand-in for the native engine's test video source behind FakeVideoSource, as a Robolectric
  shadow: once started, it sends numbered 320x240 frames, about 30 a second, to each output on a
  thread of its own until stopped.
 */
package com.selberia.media.stubs;

import com.selberia.media.FakeVideoSource;
import com.selberia.media.SurfaceTextureVideoFrame;
import com.selberia.media.VideoReceiverInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start runs at most one sending thread, and a second start before stop does nothing; stop clears
 * the flag and joins that thread, returning only after any frame being delivered is done, and
 * destroy calls stop.
 */
@Implements(FakeVideoSource.class)
public class ShadowFakeVideoSource {
    private static final int kWidth = 320;
    private static final int kHeight = 240;
    private static final long kFrameIntervalNS = 1000000000L / 30;

    private final List<VideoReceiverInterface> _outputs = new CopyOnWriteArrayList<>();
    private volatile boolean _running = false;
    private Thread _thread = null;

    @Implementation
    protected void _construct() {
    }

    @Implementation
    protected void destroy() {
        stop();
    }

    @Implementation
    protected void addOutput(VideoReceiverInterface videoReceiver) {
        _outputs.add(videoReceiver);
    }

    @Implementation
    protected void removeOutput(VideoReceiverInterface videoReceiver) {
        _outputs.remove(videoReceiver);
    }

    @Implementation
    protected synchronized void start() {
        if (_thread != null)
            return;
        _running = true;
        _thread = new Thread(() -> {
            try {
                for (int frame = 1; _running; frame++) {
                    for (VideoReceiverInterface output : _outputs)
                        output.receiveVideoFrame(new SurfaceTextureVideoFrame(frame, kWidth, kHeight), frame * kFrameIntervalNS);
                    Thread.sleep(kFrameIntervalNS / 1000000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        _thread.start();
    }

    @Implementation
    protected synchronized void stop() {
        if (_thread == null)
            return;
        _running = false;
        try {
            _thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        _thread = null;
    }
}
