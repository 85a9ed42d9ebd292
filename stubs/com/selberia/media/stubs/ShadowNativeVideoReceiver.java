/*
  Stand-in for the native engine's video sink behind NativeVideoReceiver, as a Robolectric shadow:
  it prints a line for each call and takes each frame's texture, as the engine does.
 */
package com.selberia.media.stubs;

import com.selberia.media.NativeVideoReceiver;
import com.selberia.media.VideoFrameInterface;
import com.selberia.media.VideoMetadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(NativeVideoReceiver.class)
public class ShadowNativeVideoReceiver {
    @Implementation
    protected void resetVideo() {
        System.out.println("video reset");
    }

    @Implementation
    protected void receiveVideoFrame(VideoFrameInterface frame, long timeNS) {
        String pixelFormat = new String(ByteBuffer.allocate(4).putInt(frame.pixelFormat()).array(), StandardCharsets.US_ASCII);
        System.out.println("video frame: '" + pixelFormat + "' " + frame.width() + "x" + frame.height()
                           + ", texture " + frame.takeTexture() + " at " + timeNS + " ns");
    }

    @Implementation
    protected void receiveVideoMetadata(VideoMetadata metadata) {
        System.out.println("video metadata");
    }
}
