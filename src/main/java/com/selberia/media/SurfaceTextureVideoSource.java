/*
 * Turns decoded images in an external OES texture into RGBA 2D textures for a receiver. start
 * makes a 1x1 pbuffer context that shares the given context, then an external texture, a
 * framebuffer and a shader program, and returns the SurfaceTexture bound to that texture. The
 * decoding thread records size and presentation time under this object's lock. onFrameAvailable
 * copies them, latches the image and draws it through the texture transform into a 2D texture
 * attached to the framebuffer, then passes it on with the time in nanoseconds. That 2D texture is
 * drawn into again for the next frame unless the receiver takes it.
 */
package com.selberia.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/*
  The video sink behind MCVideoDecoder and MCFileSource: the MediaCodec renders into a
  SurfaceTexture made here, and each frame that becomes available is copied into a GL_TEXTURE_2D
  and handed to the output as a SurfaceTextureVideoFrame.

  start and the frame callbacks run on a SurfaceLooperThread; updateDimensions, prepareForFrame
  and forwardVideoMetadata run on the decoding thread.
 */

public class SurfaceTextureVideoSource implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "SurfaceTextureVideoSource";

    /**
     * Maps each quad corner from clip space to 0..1 texture space, so (-1,-1) becomes (0,0), then
     * applies the SurfaceTexture's transform, which can flip or crop the decoded image.
     */
    private static final String kVertexShader =
        "uniform mat4 uTexMatrix;\n" +
        "attribute vec4 aPosition;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "    gl_Position = aPosition;\n" +
        "    vTexCoord = (uTexMatrix * vec4(aPosition.xy * 0.5 + 0.5, 0.0, 1.0)).xy;\n" +
        "}\n";

    /**
     * External textures need the OES image extension and samplerExternalOES; a plain sampler2D
     * cannot read them.
     */
    private static final String kFragmentShader =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 vTexCoord;\n" +
        "uniform samplerExternalOES uTexture;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
        "}\n";

    // a full-viewport quad as a triangle strip; GL reads it from position 0 and nothing moves it
    private static final FloatBuffer kQuad =
        ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    static {
        // The corners are bottom-left, bottom-right, top-left and top-right, an order that covers
        // the viewport as two triangles in a strip.
        kQuad.put(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
        ((Buffer) kQuad).flip();
    }

    /**
     * Receiver of every drawn frame and of forwarded metadata; it is null until start, and both
     * paths check for that.
     */
    private VideoReceiverInterface _output = null;
    private EGLPBufferContext _eglContext = null;
    private SurfaceTexture _surfaceTexture = null;
    /**
     * The SurfaceTexture writes decoded images into this texture, and drawFrame samples it.
     */
    private int _externalTexture = 0;
    /**
     * Reattached in each draw to whichever 2D texture the current frame uses.
     */
    private int _framebuffer = 0;
    private int _program = 0;
    /**
     * Refreshed after each updateTexImage, because the matrix belongs to the latest latched image.
     */
    private final float[] _transform = new float[16];

    // the 2D texture the last frame was drawn into, while the receiver left it to us
    private int _frameTexture = 0;
    /**
     * The size the frame texture's storage was last allocated with; a new texture starts at 0x0.
     */
    private int _frameTextureWidth = 0;
    private int _frameTextureHeight = 0;

    // written on the decoding thread, read on the looper thread; guarded by this
    private int _width = 0;
    private int _height = 0;
    /**
     * Microseconds; it is multiplied by 1000 when handed to the output.
     */
    private long _presentationTimeUs = 0;

    public SurfaceTexture start(VideoReceiverInterface output, EGLContext shareContext) {
        _output = output;
        // The context stays current on this thread, and onFrameAvailable issues GL calls without
        // making it current again, so frames must arrive on this thread's looper.
        _eglContext = new EGLPBufferContext(1, 1, shareContext);
        _eglContext.makeCurrent();

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        _externalTexture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _externalTexture);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        GLES20.glGenFramebuffers(1, ids, 0);
        _framebuffer = ids[0];
        _program = createProgram();
        // Cleared so that the first frame after a start makes a new texture in the new context.
        _frameTexture = 0;

        // the listener runs on the looper of this thread
        _surfaceTexture = new SurfaceTexture(_externalTexture);
        _surfaceTexture.setOnFrameAvailableListener(this);
        return _surfaceTexture;
    }

    public void stop() {
        // The null checks let stop run twice, or before start, without effect.
        if (_surfaceTexture != null) {
            _surfaceTexture.release();
            _surfaceTexture = null;
        }

        if (_eglContext != null) {
            _eglContext.release();
            _eglContext = null;
        }
    }

    /**
     * Read under the same lock in onFrameAvailable, so a frame is drawn with whichever size was
     * set last before it became available.
     */
    public synchronized void updateDimensions(int width, int height) {
        _width = width;
        _height = height;
    }

    /**
     * Only one time is held; a second call before the draw overwrites the first, so each frame's
     * time must be set before that frame is drawn and before the next one comes.
     */
    public synchronized void prepareForFrame(long presentationTimeUs) {
        _presentationTimeUs = presentationTimeUs;
    }

    /**
     * Runs on the calling thread rather than on the looper thread.
     */
    public void forwardVideoMetadata(VideoMetadata metadata) {
        if (_output != null)
            _output.receiveVideoMetadata(metadata);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        int width, height;
        long presentationTimeUs;
        // Copied together under the lock, so the draw uses one snapshot even if the decoding
        // thread updates the fields meanwhile.
        synchronized (this) {
            width = _width;
            height = _height;
            presentationTimeUs = _presentationTimeUs;
        }

        // Latches the newest image into the external texture; the transform is read after this
        // because it describes that image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(_transform);

        // 0 here means the receiver took the last texture, so a new one is made. With the first
        // texture T taken, frame 1 gets T+1; if that one is left, frame 2 is drawn into T+1 again.
        if (_frameTexture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            _frameTexture = ids[0];
            _frameTextureWidth = 0;
            _frameTextureHeight = 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _frameTexture);
        // Storage is reallocated only when the size changes; a new texture is recorded as 0x0, so
        // any other size gets storage on its first draw.
        if (width != _frameTextureWidth || height != _frameTextureHeight) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
            _frameTextureWidth = width;
            _frameTextureHeight = height;
        }

        drawFrame(width, height);

        SurfaceTextureVideoFrame frame = new SurfaceTextureVideoFrame(_frameTexture, width, height);
        // Microseconds times 1000 give the nanoseconds the receiver expects: 33333 us becomes
        // 33333000 ns.
        if (_output != null)
            _output.receiveVideoFrame(frame, presentationTimeUs * 1000);

        // a texture the receiver took is its own now, so the next frame is drawn into a new one
        _frameTexture = frame.takeTexture();
    }

    private void drawFrame(int width, int height) {
        // Attaching the current texture each time lets one framebuffer serve every texture this
        // source hands out.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                      GLES20.GL_TEXTURE_2D, _frameTexture, 0);
        // The viewport matches the texture size, so the quad fills the texture exactly.
        GLES20.glViewport(0, 0, width, height);

        GLES20.glUseProgram(_program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _externalTexture);
        // The sampler reads texture unit 0, where the external texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "uTexture"), 0);
        // GLES 2.0 requires transpose to be false.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(_program, "uTexMatrix"), 1, false, _transform, 0);

        int position = GLES20.glGetAttribLocation(_program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        // Two tightly packed floats per vertex, read from kQuad's position 0.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, kQuad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);

        // Rebinds the default framebuffer for any later GL work on this thread.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // the receiver uses the texture from its own context
        GLES20.glFinish();
    }

    /**
     * GLES 2.0 needs clamp-to-edge for external textures and for non-power-of-two 2D textures
     * without mipmaps, and linear filtering needs no mipmaps.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * A compile failure is only logged, and the shader id is returned either way.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, "shader compile error: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * A link failure is likewise only logged, and the program id is still returned.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, kVertexShader));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, kFragmentShader));
        GLES20.glLinkProgram(program);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, "program link error: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }
}
