package com.selberia.media;

// Audio codec identifiers as four-character codes
public class AudioCodec
{
    public final static int kUnknown    = 0x756e6b6e;   // 'unkn'
    /**
     * The only value here that is not a four-character code.
     */
    public final static int kNone       = 0;
    public final static int kAAC        = 0x61616320;   // 'aac '
    public final static int kAACLC      = 0x61636c63;   // 'aclc'
}
