/*
 * Runs a thread with its own Looper, and on that thread starts the video source and wraps the
 * texture it returns in a Surface. Callers block on surfaceCreation.get() until that Surface
 * exists, then keep the thread alive for the source's work until cancel quits the looper and run
 * returns. cancel relies on _looper, which is only assigned once run has begun.
 */
package com.selberia.media;

import android.opengl.EGLContext;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SurfaceLooperThread extends Thread {
    private SurfaceTextureVideoSource _videoSource = null;
    private VideoReceiverInterface _output = null;
    private EGLContext _shareContext = null;
    private Looper _looper = null;
    public FutureTask<Surface> surfaceCreation =
        new FutureTask<>(new Callable<Surface>() {
                @Override
                public Surface call() {
                    return new Surface(_videoSource.start(_output, _shareContext));
                }
            });

    SurfaceLooperThread(SurfaceTextureVideoSource videoSource, VideoReceiverInterface output, EGLContext shareContext) {
        _videoSource = videoSource;
        _output = output;
        _shareContext = shareContext;
    }

    @Override
    public void run() {
        Looper.prepare();
        _looper = Looper.myLooper();

        surfaceCreation.run();
        Looper.loop();
    }

    public void cancel() {
        _looper.quit();
    }
}
