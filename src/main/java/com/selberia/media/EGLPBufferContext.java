/*
 * Sets up an off-screen EGL pbuffer surface of the given size with an OpenGL ES 2 context and
 * 8-bit RGBA, optionally sharing objects with another context. The constructor runs display
 * lookup, initialization, config choice, context creation and surface creation in that order. Any
 * failing step logs and calls release, which leaves every handle at its EGL_NO_ value, so callers
 * can detect failure by comparing context() with EGL_NO_CONTEXT. makeCurrent binds the context and
 * surface to the calling thread, and release unbinds them, destroys them and terminates the
 * display.
 */
package com.selberia.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

public class EGLPBufferContext
{
    private static String TAG = "EGLPBufferContext";

    private EGLDisplay _display = EGL14.EGL_NO_DISPLAY;
    private EGLContext _context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;

    public EGLPBufferContext(int width, int height, EGLContext sharedGPUContext) {
        _display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (_display == EGL14.EGL_NO_DISPLAY) {
            Log.e(TAG, "unable to get EGL14 display");
            release();
        } else {
            // eglInitialize stores the major version in version[0] and the minor version in
            // version[1]; neither value is used afterwards.
            int[] version = new int[2];

            if (!EGL14.eglInitialize(_display, version, 0, version, 1)) {
                Log.e(TAG, "unable to initialize EGL14");
                release();
            } else {
                final EGLConfig[] configs = new EGLConfig[1];
                final int[] numConfigs = new int[1];

                int[] eglAttributesList = {
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                // Asks for at most one matching config. Success is judged through eglGetError and
                // numConfigs, not through the return value.
                EGL14.eglChooseConfig(_display, eglAttributesList, 0, configs, 0, configs.length, numConfigs, 0);

                int error = EGL14.eglGetError();
                if (error != EGL14.EGL_SUCCESS || numConfigs[0] < 1) {
                    Log.e(TAG, "eglChooseConfig error " + error);
                    release();
                } else {
                    int[] contextAttributesList = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    };

                    // A null share context becomes EGL_NO_CONTEXT, which gives an unshared
                    // context.
                    _context = EGL14.eglCreateContext(_display,
                            configs[0],
                            sharedGPUContext == null ? EGL14.EGL_NO_CONTEXT : sharedGPUContext,
                            contextAttributesList, 0);

                    error = EGL14.eglGetError();
                    if (error != EGL14.EGL_SUCCESS) {
                        Log.e(TAG, "eglCreateContext error " + error);
                        release();
                    } else {
                        // The pbuffer takes the requested width and height, and no texture binding
                        // is requested.
                        int[] surfaceAttributesList = {
                                EGL14.EGL_WIDTH, width,
                                EGL14.EGL_HEIGHT, height,
                                EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE,
                                EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
                                EGL14.EGL_NONE
                        };

                        _eglSurface = EGL14.eglCreatePbufferSurface(_display, configs[0], surfaceAttributesList, 0);

                        error = EGL14.eglGetError();
                        if (error != EGL14.EGL_SUCCESS) {
                            Log.e(TAG, "eglCreatePbufferSurface error " + error);
                            release();
                        }
                    }
                }
            }
        }
    }

    public void release() {
        if (_display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds whatever is current on the calling thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (_eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(_display, _eglSurface);
            }

            if (_context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(_display, _context);
            }

            EGL14.eglTerminate(_display);
        }

        // Resetting the handles makes a second release do nothing, and leaves context() reporting
        // EGL_NO_CONTEXT.
        _display = EGL14.EGL_NO_DISPLAY;
        _context = EGL14.EGL_NO_CONTEXT;
        _eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Binds to the calling thread, so it must run on the thread that renders. EGL's result is
     * discarded here, so a failed bind shows only through eglGetError.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(_display, _eglSurface, _eglSurface, _context);
    }

    /**
     * Passes EGL's success flag back to the caller unchanged.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(_display, _eglSurface);
    }

    public EGLContext context() {return _context;}
}
