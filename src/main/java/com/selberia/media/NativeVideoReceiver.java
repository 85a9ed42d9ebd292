package com.selberia.media;

/*
  Interface to an OA VideoReceiver.
 */

public class NativeVideoReceiver implements VideoReceiverInterface {
    /* named to match what's in native code */
    long _nativeHandle = 0;
    
    /*
      Indicates that video has been reset.
      
      Generally, you'll get this when we trying to resume
      a playback session and we have to re-buffer, or when
      we didn't have good enough reception to play back
      video.
      
      You should re-buffer does whatever you do when that
      happens. Things in between the interruptions come in
      contiguous chunks, so if you are have, say, a
      memory buffer or something, you should delete it.
    */

    public native void resetVideo();

    /*
      Receives a decoded frame. See interface for details.
    */

    @Override
    public native void receiveVideoFrame(VideoFrameInterface frame, long timeNS);

    @Override
    public native void receiveVideoMetadata(VideoMetadata metadata);
}
