/*
  Stand-in for the native engine's audio sink behind NativeAudioReceiver, as a Robolectric shadow:
  it prints a line for each call.
 */
package com.selberia.media.stubs;

import com.selberia.media.NativeAudioReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(NativeAudioReceiver.class)
public class ShadowNativeAudioReceiver {
    @Implementation
    protected void resetAudio() {
        System.out.println("audio reset");
    }

    @Implementation
    protected void receiveAudioParameters(int channels, int sampleRate) {
        System.out.println("audio parameters: " + channels + " channels, " + sampleRate + " Hz");
    }

    @Implementation
    protected void receiveAudioFrames(ByteBuffer audioBuffers, long presentationTime) {
        System.out.println("audio frames: " + audioBuffers.remaining() + " bytes at " + presentationTime + " us");
    }
}
