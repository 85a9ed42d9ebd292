/*
  Stand-in for the native engine's playback clock behind PlaybackClock, as a Robolectric shadow:
  a monotonic clock in microseconds that holds no native object.
 */
package com.selberia.media.stubs;

import com.selberia.media.PlaybackClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlaybackClock.class)
public class ShadowPlaybackClock {
    @Implementation
    protected void _construct() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected long now() {
        return System.nanoTime() / 1000;
    }
}
