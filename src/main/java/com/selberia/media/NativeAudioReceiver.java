package com.selberia.media;

import java.nio.ByteBuffer;

/*
  Interface to an OA AudioDevice.
 */

public class NativeAudioReceiver implements AudioReceiverInterface {
    /* named to match what's in native code */
    private long _nativeHandle = 0;
    
    /*
      Indicates that audio has been reset.
      
      Generally, you'll get this when we trying to resume
      a playback session and we have to re-buffer, or when
      we didn't have good enough reception to play back
      video.
      
      You should re-buffer does whatever you do when that
      happens. Things in between the interruptions come in
      contiguous chunks, so if you are have, say, a
      memory buffer or something, you should delete it.
      */

    @Override
    public native void resetAudio();



    /*
      Receives audio parameters. Two ints for the moment.
      
      Sample rate is the number of samples per second
      channels is the number of channels that are in
      each frame.
     */

    @Override
    public native void receiveAudioParameters(int channels, int sampleRate);

    /*
      Audio comes in the format as specified. You should
      receive a parameters immediately before.
    */
    @Override
    public native void receiveAudioFrames(ByteBuffer audioBuffers, long presentationTime);
}
