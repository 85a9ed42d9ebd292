package com.selberia.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/*
  Java bindings to a VideoDecoder that expects to be receiving encoded data
  from an OA server.

  By default on Android, the MediaCodec class can be used to decode NALU data
  to a surface.
  
  MCVideoDecoder is able to do this by kicking off two separate threads: A live
  SurfaceLooperThread that is connected to our MediaCodec instance, and a thread
  that feeds MediaCodec with the encoded frames.
*/

public class MCVideoDecoder implements VideoDecoderInterface {
    private static final String TAG = "MCVideoDecoder";
    private static final byte kNALUTypeMask = 0x1f;    
    private static final byte kNALUTypeKeyFrame = 5;

    private MediaCodec _mediaCodec = null;
    private DecodingThread _decodingThread = null;
    private SurfaceLooperThread _looperThread = null;

    private SurfaceTextureVideoSource _videoSource = new SurfaceTextureVideoSource();

    private Surface _surface = null;
    private byte _nalUnitHeaderLength = 0;
    private EGLContext _context = null;

    /*
      Returns the egl context used by this thread.
      You may need this to initialize egl contexts which can share
     */
    public static EGLContext CurrentEGLContext() { return EGL14.eglGetCurrentContext(); }

    public void setContext(EGLContext shareContext) {
        _context = shareContext;
    }

    /*
      Implementation detail: To start decoding generic NALU data, we have to:

      a. start a MediaCodec instance.
      b. send our PPS/SPS Nal units into the input buffer of the MediaCodec
      c. every time we receive a Nal unit of type frame, enqueue it in the Mediacodec
      
      We can only start (a) once.

      We can't do (b) until we receive PPS/SPS NALs.

      We can't do (c) until we receive (b)

      We're provided with the ability to start up a MediaCodec by passing in a surface object.
      We can get a surface object from a SurfaceLooperThread object.
     */

    @Override
    public void start(VideoReceiverInterface output) {
        if (_mediaCodec == null) {

            _looperThread = new SurfaceLooperThread(_videoSource, output, _context);
            _looperThread.start();

            try {
                _surface = _looperThread.surfaceCreation.get();
            } catch (ExecutionException e) {
                Log.e(TAG, "failed creating surface");
                _looperThread.cancel();
                _videoSource.stop();
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();                
            }

            try {
                _mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException e) {
                Log.e(TAG, "failed creating decoder");
                return;
            }
            
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 480);
            _mediaCodec.configure(format, _surface, null, 0);
            _mediaCodec.start();

            synchronized(this) {
                _decodingThread = new DecodingThread(_mediaCodec);
                _decodingThread.start();
            }
        }
    }

    @Override
    public void stop() {
        if (_decodingThread != null) {
            _decodingThread.cancel();
            try {
                _decodingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized(this) {
                _decodingThread = null;
            }
        }

        if (_mediaCodec != null) {
            _looperThread.cancel();
            try {
                _looperThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _mediaCodec.stop();
            _mediaCodec.release();
            _mediaCodec = null;
            _surface.release();
            _surface = null;
            _videoSource.stop();
        }
    }

    @Override
    synchronized public void receiveEncodedVideoParameters(byte nalUnitHeaderLength, ByteBuffer sequenceParameterSet, ByteBuffer pictureParameterSet) {
        if (_decodingThread != null) {
            _nalUnitHeaderLength = nalUnitHeaderLength;
            _decodingThread.addInput(new Input(sequenceParameterSet));
            _decodingThread.addInput(new Input(pictureParameterSet));
        }
    }

    @Override
    synchronized public void receiveEncodedVideoFrame(ByteBuffer buffer, long presentationTime, long decodeTime) {
        if (_decodingThread != null && _nalUnitHeaderLength > 0) {
            _decodingThread.addInput(new Input(buffer, _nalUnitHeaderLength, presentationTime));
        }
    }

    @Override
    synchronized public void receiveEncodedVideoMetadata(VideoMetadata metadata) {
        if (_decodingThread != null) {
            _decodingThread.addInput(new Input(metadata));
        }
    }

    @Override
    synchronized public void resetEncodedVideo() {
        if (_decodingThread != null) {
            _nalUnitHeaderLength = 0;
            _decodingThread.addInput(new Input());
        }
    }

    public class Input {
        public final ByteBuffer buffer;
        public final long presentationTime;
        public final boolean isKeyFrame;
        public final VideoMetadata metadata;

        public Input(ByteBuffer initAVCUnits, byte nalUnitHeaderLength, long presentationTime) {
            ByteBuffer swapBuffer = ByteBuffer.allocate(initAVCUnits.remaining() + 3);
            byte[] start = { 0x0, 0x0, 0x1 };

            boolean keyFrame = false;
            if (nalUnitHeaderLength != 4) {
                Log.e(TAG, "invalid nalu header length");
            } else
                while (initAVCUnits.remaining() >= 4) {
                    int avccUnitSize = initAVCUnits.getInt();
                    if (avccUnitSize < 0 || avccUnitSize > initAVCUnits.remaining()) {
                        Log.e(TAG, "invalid avcc unit size " + avccUnitSize);
                        break;
                    }
                    swapBuffer.put(start); 

                    for (int i = 0; i < avccUnitSize; i++) {
                        byte c = initAVCUnits.get();
                        if (i == 0 && (c & kNALUTypeMask) == kNALUTypeKeyFrame)
                            keyFrame = true;
                        swapBuffer.put(c);
                    }
                }
            ((Buffer) swapBuffer).flip();
            buffer = swapBuffer;
            this.presentationTime = presentationTime;
            isKeyFrame = keyFrame;
            metadata = null;
        }

        public Input(ByteBuffer paramSet) {
            ByteBuffer swapBuffer = ByteBuffer.allocate(paramSet.limit()+3 - paramSet.position());
            byte[] start = { 0x0, 0x0, 0x1 };
            swapBuffer.put(start);
            swapBuffer.put(paramSet);
            
            ((Buffer) swapBuffer).flip();
            buffer = swapBuffer;
            presentationTime = -1;
            isKeyFrame = false;
            metadata = null;
        }

        public Input(VideoMetadata metadata) {
            buffer = null;
            presentationTime = -1;
            isKeyFrame = false;
            this.metadata = metadata;
        }

        public Input() {
            buffer = null;
            presentationTime = -1;
            isKeyFrame = false;
            metadata = null;
        }
    }

    /*
        Implementation detail
        
        DecodingThread takes care of (a) writing input to our MediaCodec data buffers and
        then taking the output buffers and sending them when they're done.
      
        Stepping back, MediaCodec operates a bit like OpenGL in that we enqueue
        items, it does work itself that can take some time, and then finally renders
        what we talked to it about.
        
        MediaCodec doesn't *do* any blocking work. If you give it too much
        work (too many inputs, too many outputs), it will sit on its hands
        and throw a fit. This means that you can basically do (c) in
        this main thread without ever blocking. The only blocking operations
        we have to do are the calls to MediaCodec.dequeueInputBuffer and
        MediaCodec.dequeueOutputBuffer, which block w/ a timeout for a buffer
        to become available.

     */

    class DecodingThread extends Thread {
        private AtomicBoolean _shouldStop = new AtomicBoolean(false);
        private MediaCodec _mediaCodec = null;
        private boolean _hasKeyFrame = false;
        private Queue<Input> _inputQueue = new LinkedList<Input>();

        DecodingThread(MediaCodec mediaCodec) {
            _mediaCodec = mediaCodec;
        }

        public synchronized void addInput(Input input) {
            _inputQueue.add(input);
        }

        @Override
        public void run() {
            Log.i(TAG, "decoder thread running");

            /*
              We use this flag to limit the size of the buffer. After a long period
              of missing frames, we've basically lost our context and the most sane
              course of action is to drop everything that's not a keyframe (the whole
              deal is temporal interpolation, after all).
              
              If we're just behind, this won't drop too much and we'll still be always
              getting frames as they come.
              
              If we missed it catastrophically, we'll flush a 30fps buffer down the
              drain, and only present stuff of actual import
             */

            ByteBuffer[] inputBuffers = _mediaCodec.getInputBuffers();
            _mediaCodec.getOutputBuffers();            
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();            
            
            while (!_shouldStop.get()) {
                Input i;

                while (true) {
                    i = null;

                    synchronized(this) {
                        if (_inputQueue.size() > 30) {
                            Log.w(TAG, "input queue overloaded. dropping frames");
                            _inputQueue.clear();
                            _hasKeyFrame = false;
                        } else
                            i = _inputQueue.peek();
                    }

                    if (i == null)
                        break;

                    boolean shouldDeque = true;

                    if (i.metadata != null) {
                        _videoSource.forwardVideoMetadata(i.metadata);
                    } else if (!_hasKeyFrame && i.presentationTime >= 0 && !i.isKeyFrame) {
                        // do nothing. dropping this on the floor, we're missing some context
                    } else if (i.buffer != null) {
                        int inputBufIndex = _mediaCodec.dequeueInputBuffer(3000);
                        if (inputBufIndex < 0)
                            break;
                        ByteBuffer inputBuf = inputBuffers[inputBufIndex];
                        ((Buffer) inputBuf).clear();

                        if (i.presentationTime < 0) {
                            if (inputBuf.capacity() < i.buffer.limit()) {
                                Log.e(TAG, "input buffer too small for parameter set");
                                _mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
                            } else {                      
                                inputBuf.put(i.buffer);
                                ((Buffer) inputBuf).flip();                                

                                _mediaCodec.queueInputBuffer(inputBufIndex, 0, inputBuf.limit(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                            }
                        } else {
                            _hasKeyFrame = true;
                            ByteBuffer iBuffer = i.buffer;
                            if (inputBuf.capacity() < iBuffer.remaining()) {
                                while (iBuffer.hasRemaining() && inputBuf.position() < inputBuf.capacity()) {
                                    inputBuf.put(iBuffer.get());
                                }
                                
                                if (iBuffer.hasRemaining())
                                    shouldDeque = false;
                            } else
                                inputBuf.put(iBuffer);
                            
                            ((Buffer) inputBuf).flip();
                            _mediaCodec.queueInputBuffer(inputBufIndex, 0, inputBuf.limit(), i.presentationTime, 0);
                        }
                    } else {
                        _hasKeyFrame = false;
                    }

                    if (shouldDeque) {
                        synchronized(this) {
                            _inputQueue.remove();
                        }
                    }
                }

                try {
                    int status = _mediaCodec.dequeueOutputBuffer(bufferInfo, 3000);
                    if (status >= 0 && bufferInfo.size != 0) {
                        _videoSource.prepareForFrame(bufferInfo.presentationTimeUs);                
                        _mediaCodec.releaseOutputBuffer(status, true);
                    } else if (status >= 0) {
                        _mediaCodec.releaseOutputBuffer(status, false);
                    } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        _mediaCodec.getOutputBuffers();
                    } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = _mediaCodec.getOutputFormat();
                        _videoSource.updateDimensions(newFormat.getInteger(MediaFormat.KEY_WIDTH),
                                                      newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                    }
                } catch (IllegalStateException e) {
                    Log.i(TAG, "_mediaCodec.dequeueOutputBuffer called when no long in executing state. Ignoring.");
                }
            }

            Log.i(TAG, "decoder thread exiting");
        }

        public void cancel() {
            _shouldStop.set(true);
        }
    }
}
