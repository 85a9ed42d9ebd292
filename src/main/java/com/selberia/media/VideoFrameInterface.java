package com.selberia.media;

public interface VideoFrameInterface
{
    /**
     * A four-character code; 'txtr' is a GL texture.
     */
    public int pixelFormat();
    public int width();
    public int height();
    /**
     * Hands the frame's texture to the caller, who then owns it; later calls return 0.
     */
    public int takeTexture();
}
