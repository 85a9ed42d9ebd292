package com.selberia.media;

/**
 * Carried from EncodedVideoReceiverInterface.receiveEncodedVideoMetadata, in order with the
 * frames, to VideoReceiverInterface.receiveVideoMetadata.
 */
public class VideoMetadata
{
}
