/*
 * Plays audio pulled from an AudioMixerPlayback through an Android AudioTrack on a dedicated
 * thread. start and stop are synchronized and do nothing when the mixer is already started or
 * already stopped. stop sets the thread's stop flag and waits for the thread to finish; the thread
 * itself stops and releases the track. The thread asks the playback object for a fixed number of
 * 16-bit frames per buffer, writes them out, and times the next request from the count of frames
 * played so far.
 */
package com.selberia.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ATAudioMixer
{
    private static final String TAG = "ATAudioMixer";
    
    private final AudioMixerPlayback _playback;
    /**
     * Non-null only between start and stop, and guarded by this object's monitor.
     */
    private PlaybackThread           _thread   = null;
    private final int                _channels;

    public ATAudioMixer(AudioMixerPlayback playback, int channels)
    {
        _playback = playback;
        _channels = channels;
    }

    public synchronized void start()
    {
        if (_thread == null)
        {
            Log.i(TAG, "starting audio mixer");
            _thread = new PlaybackThread();
            _thread.start();
        }
    }

    public synchronized void stop()
    {
        if (_thread != null)
        {
            Log.i(TAG, "stopping audio mixer");

            _thread.cancel();

            try
            {
                _thread.join();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            _thread = null;
        }
    }


    // The playback thread
    private class PlaybackThread extends Thread
    {
        private AtomicBoolean _shouldStop = new AtomicBoolean(false);

        public void run()
        {
            // unsupported channel counts fall back to stereo
            int channels = 2;
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            
            if (_channels == 1)
            {
                channels = 1;
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
            else if (_channels != 2)
            {
                Log.e(TAG, "unsupported number of channels requested (" + _channels + ")");
            }
            
            // The track runs at whatever rate the native side reports, and the same rate converts
            // frame counts to times below.
            int playSampleRate = _playback.sampleRate();

            int bufferSize = AudioTrack.getMinBufferSize( playSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT );
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                            playSampleRate,
                                                            channelConfig,
                                                            AudioFormat.ENCODING_PCM_16BIT,
                                                            bufferSize,
                                                            AudioTrack.MODE_STREAM);

            ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bufferSize);
            
            int bytesPerSample = 2;
            // Frames per buffer come from the byte size. For example, a 3840-byte buffer in stereo
            // gives 3840 / 2 / 2 = 960 frames.
            int frames = bufferSize / bytesPerSample / channels;

            long playedFrames = 0;

            audioTrack.play();
            Log.i(TAG, "playback thread running");

            long startTime = System.nanoTime();
            
            try
            {
                // iterate until cancelled
                long nextFrameTime = startTime;
                while (!_shouldStop.get())
                {
                    long nowTime = System.nanoTime();
                    if (nowTime >= nextFrameTime)
                    {
                        // extract a buffer of audio data
                        long audioTimeUs = (long)(((double)playedFrames / (double)playSampleRate) * 1000000.0);

                        // The time argument is the stream time of this buffer's first frame in
                        // microseconds, so after 48000 frames at 48000 Hz it is 1000000. The last
                        // argument is always a fixed 10000.
                        _playback.getAudioFramesForPlayback(audioBuffer, frames, channels, audioTimeUs, (long)(10.0 * 1000.0));
                        
                        playedFrames += frames;
                        
                        // write it out
                        // the engine fills the direct buffer by address from its start, and the
                        // write moves the position
                        audioBuffer.rewind();
                        // Writes the full buffer capacity and blocks until the track has accepted
                        // it, which also paces the loop while the track's buffer is full.
                        audioTrack.write(audioBuffer, audioBuffer.capacity(), AudioTrack.WRITE_BLOCKING);

                        // the next buffer is due 2 ms before its playback position
                        nextFrameTime = (long)(((double)playedFrames / (double)playSampleRate) * 1000000000.0) + startTime - 2000000L;
                    }
                    else
                    {
                        // Sleeps in whole milliseconds, so a gap under 1 ms truncates to 0 and the
                        // loop spins and rechecks the clock. For example, 960 frames at 48000 Hz
                        // last 20 ms, so the next buffer is due at startTime + 20 ms - 2 ms, which
                        // is 18 ms after the start.
                        long sleepTime = (nextFrameTime - nowTime) / (1000*1000);
                        if ((sleepTime > 0) && (sleepTime < 1000*1000)) // bound to some reasonable time
                        {
                            sleep(sleepTime);
                        }
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the loop early. The interrupt flag is restored, and the track
                // is still stopped and released below.
                Thread.currentThread().interrupt();
            }

            Log.i(TAG, "playback thread exiting");
            
            // The track is stopped and released on this thread after the loop ends, so stop's join
            // returns only once the track is released.
            audioTrack.stop();
            audioTrack.release();
        }
        
        /**
         * Only sets the flag. The loop sees it at its next check, after any blocking write has
         * finished.
         */
        public void cancel()
        {
            _shouldStop.set(true);
        }
    }    
        
}
