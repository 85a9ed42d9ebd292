package com.selberia.media;

public class SurfaceTextureVideoFrame implements VideoFrameInterface {
    private int _texture = 0;
    private int _width = 0;
    private int _height = 0;

    public SurfaceTextureVideoFrame(int texture, int width, int height) {
        _texture = texture;
        _width = width;
        _height = height;
    }

    @Override
    public int pixelFormat() { return 0x74787472; } // 'txtr'
    @Override
    public int width() { return _width; }
    @Override
    public int height() { return _height; }

    /* clear out the texture id so we don't overwrite textures that we'll use */
    @Override
    public int takeTexture() {
        int ret = _texture;
        _texture = 0;
        return ret;
    }
}
