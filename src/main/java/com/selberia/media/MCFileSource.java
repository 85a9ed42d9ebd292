/*
 * Plays a video file onto a surface texture. start opens the file with MediaExtractor and selects
 * its first video track. It then starts a SurfaceLooperThread whose Surface becomes the output of
 * a MediaCodec decoder, and launches a playback thread that feeds samples in and releases decoded
 * frames paced by a PlaybackClock. stop raises the shared _shouldStop flag, joins the playback
 * thread and then the looper thread, and frees codec, surface, video source and extractor. start
 * calls stop first, so calling it again restarts cleanly.
 */
package com.selberia.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MCFileSource {
    private static final String TAG = "MCFileSource";

    /**
     * Set by stop on the caller's thread and polled by the playback thread each loop pass, hence
     * atomic.
     */
    private AtomicBoolean _shouldStop = new AtomicBoolean(false);
    private boolean _shouldLoop = false;

    /**
     * Handed to the looper thread when start creates it, so a receiver set by addOutput after
     * start does not reach a running playback.
     */
    private VideoReceiverInterface _output = null;

    private MediaCodec _mediaCodec = null;
    private MediaExtractor _extractor = null;

    private Surface _surface = null;
    private SurfaceTextureVideoSource _videoSource = new SurfaceTextureVideoSource();
    
    private Thread _playback = null;
    private SurfaceLooperThread _looperThread = null;

    public void addOutput(VideoReceiverInterface output) {
        _output = output;
    }

    public void removeOutput(VideoReceiverInterface output) {
        _output = null;
    }

    /*
      Implementation notice: Similar to how MCVideoDecoder works, this
      class kicks off a SurfaceLooperThread connected to
      a. a SurfaceTextureVideoSource, and the connects that output to our
      b. MediaCodec object. it sends that MediaCodec our video buffers
      using a c. a MediaExtractor.

      setup for all the steps b/w the media codec, and feeding the data
      is substantially more involved that it is for decoding from a
      live stream. the below routines are mostly setup for those pieces.
     */

    public void start(String path, EGLContext shareContext) {
        // Tears down any previous run; on a fresh object each step is skipped because every field
        // it touches is still null.
        stop();

        // Must be cleared after stop, which left it true, or the new playback loop would exit
        // immediately.
        _shouldStop.set(false);

        // release() drops the video source, so make a fresh one for this run
        if (_videoSource == null)
            _videoSource = new SurfaceTextureVideoSource();

        Log.i(TAG, "opening file " + path);
        _extractor = new MediaExtractor();
        try {
            _extractor.setDataSource(path);
        } catch (IOException e) {
            Log.e(TAG, "failed setting extractor data source");
            return;
        }

        Log.i(TAG, "selecting track...");
        int trackIndex = _selectTrack();
        if (trackIndex < 0) {
            Log.e(TAG, "no video track found at " + path);
            return;
        } else
            _extractor.selectTrack(trackIndex);
        
        // Built with the current _output, so addOutput has to be called before start.
        _looperThread = new SurfaceLooperThread(_videoSource, _output, shareContext);
        _looperThread.start();

        try {
            // Blocks until the looper thread has run surfaceCreation, which starts the video
            // source there and wraps its texture in a Surface.
            _surface = _looperThread.surfaceCreation.get();
        } catch (ExecutionException e) {
            Log.e(TAG, "failed creating surface");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Takes the track's own format (MIME, size, codec data) so the decoder is configured
        // exactly for this file.
        MediaFormat format = _extractor.getTrackFormat(trackIndex);
        Log.i(TAG, "media format for track " + format);

        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            _mediaCodec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            Log.e(TAG, "failed creating decoder");
            return;
        }

        // Passing the surface makes the decoder render frames into it instead of handing back
        // readable buffers.
        _mediaCodec.configure(format, _surface, null, 0);
        _mediaCodec.start();
        
        // Local class so the playback thread can capture trackIndex.
        class Playback implements Runnable {
            public final void run() {
                _run(trackIndex);
            }
        };

        _playback = new Thread(new Playback());
        _playback.start();
    }

    public void stop() {
        _shouldStop.set(true);
        // Waits for the playback thread to see the flag before release frees the codec it is still
        // using.
        join();
        release();
    }

    public void join() {
        try {
            // Playback thread goes first, since it keeps calling the codec and video source until
            // it exits.
            if (_playback != null)
                _playback.join();
            _playback = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (_looperThread != null) {
            // Quitting the looper ends that thread's run, so the join below can return.
            _looperThread.cancel();
            try {
                _looperThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _looperThread = null;
        }
    }

    public void release() {
        // The codec is stopped before the surface it renders into is released.
        if (_mediaCodec != null) {
            _mediaCodec.stop();
            _mediaCodec.release();
            _mediaCodec = null;
        }

        if (_surface != null) {
            _surface.release();
            _surface = null;
        }

        if (_videoSource != null) {
            _videoSource.stop();
            _videoSource = null;
        }

        if (_extractor != null) {
            _extractor.release();
            _extractor = null;
        }
    }

    // main loop
    private void _run(int trackIndex) {
        // Indices returned by dequeueInputBuffer index into this array.
        ByteBuffer[] inputBuffers = _mediaCodec.getInputBuffers();
        _mediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        PlaybackClock playbackClock = new PlaybackClock();
        // Paired with the first frame's timestamp below to map file time onto clock time.
        long startPresentationTime = playbackClock.now();
        boolean firstFrame = true;

        boolean outputDone = false;
        boolean inputDone = false;

        while (!_shouldStop.get() && !outputDone) {

            if (!inputDone) {
                // Timeout is in microseconds (10 ms); a negative index means none was free, so the
                // loop goes on to drain output.
                int inputBufIndex = _mediaCodec.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = inputBuffers[inputBufIndex];
                    int chunkSize = _extractor.readSampleData(inputBuf, 0);
                    // A negative size marks the end of the file; an empty buffer flagged
                    // end-of-stream lets the decoder flush, and the loop keeps draining output
                    // until that flag comes back.
                    if (chunkSize < 0) {
                        _mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // Only logged; the sample is still queued.
                        if (_extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w(TAG, "got sample from track " + _extractor.getSampleTrackIndex() + ", expected "
                                    + trackIndex);
                        }
                        long presentationTimeUs = _extractor.getSampleTime();
                        _mediaCodec.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                        // Advanced only after queuing, so the next read gets the following sample.
                        _extractor.advance();
                    }
                }
            }
            
            if (!outputDone) {
                int status = _mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Called only for its side effect; frames go to the surface, not through these
                    // buffers.
                    _mediaCodec.getOutputBuffers();
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = _mediaCodec.getOutputFormat();
                    _videoSource.updateDimensions(newFormat.getInteger(MediaFormat.KEY_WIDTH),
                                                  newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                } else if (status < 0) {
                    Log.e(TAG, "unexpected result from MediaCodec.dequeueOutputBuffer: " + status);
                } else {
                    // Example: clock at 5,000,000 and first frame pts 33,000 make the offset
                    // 4,967,000, so that frame is due at 5,000,000 and one at pts 66,000 at
                    // 5,033,000.
                    if (firstFrame) {
                        startPresentationTime -= bufferInfo.presentationTimeUs;
                        firstFrame = false;
                    }
                    long presentationTimeUs = startPresentationTime + bufferInfo.presentationTimeUs;
                    try {
                        long nowTime = playbackClock.now();
                        if (presentationTimeUs > nowTime) {
                            // The clock difference is divided by 1000 and used as milliseconds,
                            // minus 10 to wake early: a frame 25,000 ahead sleeps 15 ms, and
                            // anything 11,000 or less ahead is not delayed.
                            long sleepTime = (presentationTimeUs - nowTime) / 1000 - 10;
                            if (sleepTime > 0) {
                                Thread.sleep(sleepTime);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                    _videoSource.prepareForFrame(presentationTimeUs);

                    // The end-of-stream buffer is still released below before the loop ends.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }

                    // true renders this buffer to the surface; every dequeued output buffer must
                    // be released to return it to the codec.
                    _mediaCodec.releaseOutputBuffer(status, true);
                }
            }
        }
    }

    /**
     * Returns the first track whose MIME starts with "video/", e.g. 1 when track 0 is audio and
     * track 1 video, or -1 when there is none.
     */
    private int _selectTrack() {
        int numTracks = _extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = _extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }
}
