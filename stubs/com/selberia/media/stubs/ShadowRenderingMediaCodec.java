/*
  Stand-in for a device's video decoder output, as a Robolectric shadow of MediaCodec: like a
  device decoder, it consumes codec-config buffers instead of outputting them, and an output
  buffer holding data that is released with render=true is drawn into the Surface given to
  configure, which makes the SurfaceTexture behind it post its frame-available callback.
 */
package com.selberia.media.stubs;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodec.class)
public class ShadowRenderingMediaCodec extends ShadowMediaCodec {
    private Surface _surface = null;
    private final Map<Integer, Integer> _outputSizes = new HashMap<>();

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        _surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index;
        while ((index = super.native_dequeueOutputBuffer(info, timeoutUs)) >= 0
               && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            super.releaseOutputBuffer(index, false);
        if (index >= 0)
            _outputSizes.put(index, info.size);
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        Integer size = _outputSizes.remove(index);
        if (render && _surface != null && size != null && size > 0) {
            Canvas canvas = _surface.lockCanvas(null);
            _surface.unlockCanvasAndPost(canvas);
        }
        super.releaseOutputBuffer(index, render);
    }
}
