/*
 * Java face of a natively implemented video source. The constructor runs native setup, and start,
 * stop, output registration and destroy all call into native code.
 */
package com.selberia.media;

public class FakeVideoSource
{
    private long _nativeHandle = 0;

    public FakeVideoSource()
    {
        _construct();
    }
    private native void _construct();

    public native void destroy();

    public native void addOutput(VideoReceiverInterface videoReceiver);
    public native void removeOutput(VideoReceiverInterface videoReceiver);

    public native void start();
    public native void stop();
}
