package com.selberia.media;

/*
  Java interface to an OA PlaybackClock.
*/

public interface PlaybackClockInterface {
    /* Returns the clock's current time */
    public long now();
}
