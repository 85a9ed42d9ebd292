/*
 * Thin wrapper over a native clock: construction calls native _construct, while now and destroy
 * are native calls.
 */
package com.selberia.media;

public class PlaybackClock implements PlaybackClockInterface {
    private long _nativeHandle = 0;

    public PlaybackClock() {
        _construct();
    }

    private native void _construct();
    public native void destroy();
    @Override
    public native long now();
}
