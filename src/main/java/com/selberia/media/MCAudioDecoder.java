/*
 * Decodes AAC audio with Android MediaCodec on a worker thread and forwards the PCM output to an
 * AudioReceiverInterface. start creates and starts the codec and a DecodingThread. The receive
 * methods wrap each call in an Input and queue it on that thread, and stop cancels and joins the
 * thread before releasing the codec. The thread reconfigures the codec whenever a parameter input
 * differs from the last one applied and queues a configuration block built from those parameters.
 * It then feeds packets to the codec and copies each decoded buffer out to the receiver.
 */
package com.selberia.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

// An EncodedAudioReceiverInterface that uses MediaCodec to decode the received encoded audio

public class MCAudioDecoder implements EncodedAudioReceiverInterface
{
    private static final String TAG = "MCAudioDecoder";

    /**
     * Exists from start until stop. The decoding thread uses the same instance, so the codec is
     * released only after that thread has been joined.
     */
    private MediaCodec             _mediaCodec = null;
    private DecodingThread         _thread = null;

    /**
     * Set by the decoding thread once a configuration block has been queued, and packet inputs are
     * dropped until then. start clears it, so a restarted decoder waits for new parameters.
     */
    private boolean _hasParameters = false;

    /**
     * Does nothing if a codec already exists. If the decoder can't be created, start returns with
     * no codec and no thread, and the receive methods then drop everything.
     */
    public void start(AudioReceiverInterface output)
    {
        if (_mediaCodec == null)
        {
            try
            {
                _mediaCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            }
            catch (IOException ex)
            {
                Log.e(TAG, "failed creating decoder");
                return;
            }

            // The codec starts as 44100 Hz mono AAC-LC. The thread's current parameters start at
            // -1, so the first parameter input always triggers a flush, stop and reconfigure.
            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);

            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);


            _mediaCodec.configure(mediaFormat, null, null, 0);

            _mediaCodec.start();

            _hasParameters = false;

            synchronized (this)
            {
                _thread = new DecodingThread(_mediaCodec, output);
                _thread.start();
            }
        }
    }

    /**
     * Joins the thread before stopping and releasing the codec, so the codec is not torn down
     * while the thread is still calling it. Nulling the fields makes a second stop do nothing.
     */
    public synchronized void stop()
    {
        if (_mediaCodec != null)
        {
            if (_thread != null)
            {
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

            _mediaCodec.stop();
            _mediaCodec.release();

            _mediaCodec = null;
        }
    }


    // EncodedAudioReceiverInterface implementation

    public synchronized void receiveEncodedAudioParameters(int codec, int channels, int sampleRate)
    {
        // Synchronized with stop, so parameters and packets that arrive before start or after stop
        // has cleared the thread are dropped rather than queued.
        if (_thread != null)
        {
            _thread.addInput(new Input(codec, channels, sampleRate));
        }
    }

    public synchronized void receiveEncodedAudioPacket(ByteBuffer audioBuffer, long presentationTimeUs)
    {
        if (_thread != null)
        {
            // The packet is copied into the Input here, so the caller may reuse its buffer once
            // this returns.
            _thread.addInput(new Input(audioBuffer, presentationTimeUs));
        }
    }


    /**
     * One queued item, either a parameter input or a packet. A parameter input has
     * presentationTime -1, its codec set, and a buffer holding the configuration block. A packet
     * leaves codec at -1 and holds a copy of the data. The thread tells the two apart by those two
     * fields.
     */
    public class Input
    {
        // parameters
        public int codec = -1;
        public int channels = -1;
        public int sampleRate = -1;
        // buffer
        public final ByteBuffer buffer;
        public final long presentationTime;

        // Constructor for a parameter input
        public Input(int codec, int channels, int sampleRate)
        {
            // build the header
            byte header[] = { 0,0,0,0,0 };

            // fill in the codec
            byte aacType = 0;
            // The header is written most significant bit first: 5 bits of object type, 4 bits of
            // sample rate index, 24 bits of explicit rate only when the index is 15, then 4 bits
            // of channel configuration. AAC-LC gets type 2; any other codec logs an error and
            // leaves the type at 0.
            switch (codec)
            {
                case AudioCodec.kAACLC:
                {
                    aacType = 2; // LC
                    break;
                }

                default:
                {
                    Log.e(TAG, "unsupported audio codec (" + codec + ")");
                    break;
                }
            }
            // Type 2 shifted left by 3 gives 0x10, which fills the top five bits of header[0].
            header[0] |= aacType << 3;

            // fill in the sample rate
            byte sampleRateIndex = 0;
            // A rate found in the table gets its index. Any other rate gets 15 and is written in
            // full below.
            switch (sampleRate)
            {
                case 96000:
                {
                    sampleRateIndex = 0;
                    break;
                }

                case 88200:
                {
                    sampleRateIndex = 1;
                    break;
                }

                case 64000:
                {
                    sampleRateIndex = 2;
                    break;
                }

                case 48000:
                {
                    sampleRateIndex = 3;
                    break;
                }

                case 44100:
                {
                    sampleRateIndex = 4;
                    break;
                }

                case 32000:
                {
                    sampleRateIndex = 5;
                    break;
                }

                case 24000:
                {
                    sampleRateIndex = 6;
                    break;
                }

                case 22050:
                {
                    sampleRateIndex = 7;
                    break;
                }

                case 16000:
                {
                    sampleRateIndex = 8;
                    break;
                }

                case 12000:
                {
                    sampleRateIndex = 9;
                    break;
                }

                case 11025:
                {
                    sampleRateIndex = 10;
                    break;
                }

                case 8000:
                {
                    sampleRateIndex = 11;
                    break;
                }

                case 7350:
                {
                    sampleRateIndex = 12;
                    break;
                }

                default:
                {
                    sampleRateIndex = 15; // indicate we are writing an actual sample rate
                    break;
                }
            }

            // the sample rate index straddles the first two bytes

            header[0] |= (sampleRateIndex >> 1); // top three bits go here
            // The compound assignment narrows the shifted value to a byte, keeping only the
            // index's lowest bit in bit 7. For 44100 Hz LC, index 4 gives header[0] = 0x10 | 2 =
            // 0x12, and bit 7 of header[1] = 0.
            header[1] |= (sampleRateIndex << 7); // lowest bit goes here

            // The 24-bit rate follows the index bits: its top 7 bits end header[1], the next 16
            // fill header[2] and header[3], and its lowest bit starts header[4].
            if (sampleRateIndex == 15) // this is the sample rate table overflow case
            {
                // write out the sample rate
                header[1] |= (byte)((sampleRate >>> 17) & 0x7f);
                // For example, at 37800 Hz (0x0093A8) header[1] gains 0, header[2] becomes 0x49
                // and header[3] becomes 0xD4, and bit 7 of header[4] is 0.
                header[2] = (byte)(sampleRate >>> 9);
                header[3] = (byte)(sampleRate >>> 1);
                header[4] = (byte)(sampleRate << 7);
            }

            // channelOffset is the byte that holds the channel bits: byte 1 normally, or byte 4
            // when the 24 rate bits are inserted. It is also the last header byte used, so the
            // block is 2 or 5 bytes long.
            int channelOffset = 1;
            if (sampleRateIndex == 15)
            {
                channelOffset += 3;
            }

            // Channel counts 1 to 6 map to themselves and 8 maps to 7. Any other count, including
            // 7, logs an error and leaves 0.
            byte numChannelsIndex = 0;
            switch (channels)
            {
                case 8:
                {
                    numChannelsIndex = 7;
                    break;
                }

                case 6:
                {
                    numChannelsIndex = 6;
                    break;
                }

                case 5:
                {
                    numChannelsIndex = 5;
                    break;
                }

                case 4:
                {
                    numChannelsIndex = 4;
                    break;
                }

                case 3:
                {
                    numChannelsIndex = 3;
                    break;
                }

                case 2:
                {
                    numChannelsIndex = 2;
                    break;
                }

                case 1:
                {
                    numChannelsIndex = 1;
                    break;
                }

                default:
                {
                    Log.e(TAG, "unsupported audio channel configuration (" + channels + ")");
                    break;
                }
            }

            // the channel configuration starts at bit 3 of this byte
            header[channelOffset] |= (numChannelsIndex << 3);

            // create the buffer
            buffer = ByteBuffer.allocate(channelOffset + 1);

            // Copies bytes 0 through channelOffset. For 44100 Hz AAC-LC stereo, channel index 2 <<
            // 3 sets header[1] to 0x10, giving the two-byte block 0x12 0x10.
            int i;
            for (i = 0; i <= channelOffset; i++)
            {
                buffer.put(header[i]);
            }

            // flip sets the limit to the bytes written. The thread compares that limit with the
            // codec's input buffer capacity before copying.
            buffer.flip();

            // assign the time
            presentationTime = -1;

            // These fields mark the Input as a parameter input for the thread, which sets codec
            // back to -1 once it has reconfigured.
            this.codec = codec;
            this.channels = channels;
            this.sampleRate = sampleRate;
        }

        // Constructor for encoded audio packet
        public Input(ByteBuffer inBuffer, long time)
        {
            // copy the data
            ByteBuffer buffer = ByteBuffer.allocate(inBuffer.limit() - inBuffer.position());
            // put copies the source's bytes from its position to its limit and advances the
            // source's position to that limit. The copy is then flipped so it reads from 0.
            buffer.put(inBuffer);
            buffer.flip();

            this.buffer = buffer;

            // assign the time
            presentationTime = time;
        }
    }

    // The decoding thread
    class DecodingThread extends Thread
    {
        /**
         * Set through cancel and read by run at the top of each pass. Because it is checked only
         * between passes, cancel takes effect after the current input and output steps.
         */
        private AtomicBoolean        _shouldStop  = new AtomicBoolean(false);
        private MediaCodec           _mediaCodec  = null;
        private AudioReceiverInterface _output      = null;
        /**
         * Guarded by this thread object's monitor. addInput appends under that lock, and run
         * peeks, clears and removes under it, while the codec calls run outside the lock.
         */
        private Queue<Input>         _inputQueue  = new LinkedList<Input>();

        DecodingThread(MediaCodec mediaCodec, AudioReceiverInterface output)
        {
            _mediaCodec = mediaCodec;
            _output = output;
        }

        public synchronized void addInput(Input input)
        {
            _inputQueue.add(input);
        }

        /**
         * Each pass feeds queued inputs to the codec until the queue is empty or no input buffer
         * frees up within 3 ms. It then takes at most one output buffer, waiting up to 3 ms for
         * it.
         */
        public void run()
        {
            Log.i(TAG, "decoder thread running");

            // Both arrays stay null until the first reconfiguration, and skipInput keeps inputs
            // away from the codec until then.
            ByteBuffer[] inputBuffers = null;
            ByteBuffer[] outputBuffers = null;
            ByteBuffer packetBuffer = null;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // The last applied parameters. -1 never matches a real codec, so the first parameter
            // input always reconfigures.
            int currentCodec = -1;
            int currentChannels = -1;
            int currentSampleRate = -1;
            boolean skipInput = true; // drop input until a supported codec configuration has been applied

            while (!_shouldStop.get())
            {
                // process the input queue until it is empty or the codec has no free input buffer
                while (true)
                {
                    Input input = null;
                    synchronized (this)
                    {
                        // With more than 30 inputs waiting, every queued input is discarded at
                        // once, pending parameter inputs included, and the inner loop exits to
                        // service output.
                        if (_inputQueue.size() > 30) // max queue size - if this is exceeded drop everything
                        {
                            Log.w(TAG, "input queue overloaded. dropping packets");
                            _inputQueue.clear();
                        }
                        else
                        {
                            // peek leaves the input at the head, so it can be retried when no
                            // codec input buffer is free or when a packet has been split.
                            input = _inputQueue.peek();
                        }
                    }

                    if (input == null)
                    {
                        break;
                    }

                    boolean skipThisInput = false;
                    boolean removeInput = true;

                    // check for parameters
                    if ((input.presentationTime < 0) && (input.codec >= 0))
                    {
                        // A parameter input whose values match the applied ones is removed without
                        // touching the codec, so repeated parameter calls don't resend the
                        // configuration block.
                        if ((input.codec == currentCodec) && (input.channels == currentChannels) && (input.sampleRate == currentSampleRate))
                        {
                            // parameters are unchanged
                            skipThisInput = true;
                        }
                        else
                        {
                            // reconfigure the codec
                            currentCodec = input.codec;
                            currentChannels = input.channels;
                            currentSampleRate = input.sampleRate;

                            Log.i(TAG, "reconfiguring media codec");

                            // flush and stop return the codec to the unconfigured state, after
                            // which configure can take the new format.
                            _mediaCodec.flush();
                            _mediaCodec.stop();
                            skipInput = false;

                            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", input.sampleRate, input.channels);

                            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, input.channels);
                            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, input.sampleRate);

                            switch (input.codec)
                            {
                                case AudioCodec.kAACLC:
                                {
                                    mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                    break;
                                }

                                default:
                                {
                                    Log.e(TAG, "unsupported audio codec (" + input.codec + ")");
                                    // An unsupported codec keeps every input, this one included,
                                    // from reaching the codec until a supported parameter input
                                    // arrives.
                                    skipInput = true;
                                    break;
                                }
                            }

                            _mediaCodec.configure(mediaFormat, null, null, 0);
                            _mediaCodec.start();

                            // reset the buffer pointers
                            inputBuffers = _mediaCodec.getInputBuffers();
                            // The buffer arrays belong to the codec's started state, so they are
                            // fetched again after each start.
                            outputBuffers = _mediaCodec.getOutputBuffers();

                            // force the parameters to the rest of the receivers
                            input.codec = -1;
                            // Clearing codec above turns this input into a plain configuration
                            // block. If it stays queued because no input buffer was free, the
                            // retry skips the reconfiguration and only queues the block. The
                            // receiver learns the new format here, before any decoded output
                            // arrives.
                            _output.receiveAudioParameters(input.channels, input.sampleRate);
                        }
                    }

                    // if we don't have parameters, we can only handle codec input
                    if (!skipThisInput && !skipInput && ((input.presentationTime < 0) || _hasParameters))
                    {
                        // Waits up to 3000 microseconds for a free input buffer. Packets get here
                        // only once _hasParameters is set; a packet arriving earlier falls through
                        // to removal and is dropped.
                        int inputBufferIndex = _mediaCodec.dequeueInputBuffer(3000);
                        if (inputBufferIndex < 0)
                        {
                            break; // keep the input and handle the codec output first
                        }

                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        if (input.presentationTime < 0)
                        {
                            // A block that doesn't fit is replaced by an empty buffer so the index
                            // goes back to the codec. _hasParameters stays false, so later packets
                            // are dropped.
                            if (inputBuffer.capacity() < input.buffer.limit())
                            {
                                Log.e(TAG, "input buffer too small for configuration");
                                _mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                            }
                            else
                            {
                                inputBuffer.put(input.buffer);
                                inputBuffer.flip();

                                // Queued with BUFFER_FLAG_CODEC_CONFIG and time 0, so the codec
                                // takes these bytes as setup data rather than as audio.
                                _mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

                                _hasParameters = true;
                            }
                        }
                        else
                        {
                            ByteBuffer inputData = input.buffer;

                            // A packet larger than the input buffer fills it byte by byte and
                            // stays queued with its position advanced. For example, a 5000-byte
                            // packet with 4096-byte input buffers sends 4096 bytes now and 904 on
                            // the next pass, both with the packet's presentation time.
                            if (inputBuffer.capacity() < inputData.remaining()) // the packet is bigger than the receiver
                            {
                                while (inputData.hasRemaining() && (inputBuffer.position() < inputBuffer.capacity()))
                                {
                                    inputBuffer.put(inputData.get());
                                }

                                // the rest of the packet goes in the next input buffer
                                removeInput = false;
                            }
                            else
                            {
                                inputBuffer.put(inputData);
                            }

                            inputBuffer.flip();

                            _mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), input.presentationTime, 0);
                        }
                    }

                    // Inputs are removed only here, after handling, and from the head. Since only
                    // this thread removes or clears, the head is still the input peeked above.
                    if (removeInput)
                    {
                        synchronized (this)
                        {
                            _inputQueue.remove();
                        }
                    }
                }

                // process the media codec output
                int outputBufferIndex = _mediaCodec.dequeueOutputBuffer(bufferInfo, 3000);
                // Each decoded buffer is copied into a newly allocated direct buffer. The codec's
                // buffer can then be released as soon as the receiver returns, and the receiver
                // keeps its own copy.
                if (outputBufferIndex >= 0)
                {
                    packetBuffer = ByteBuffer.allocateDirect(bufferInfo.size);

                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // Position and limit come from bufferInfo so only the valid bytes are copied,
                    // and rewind then puts the copy's position back at 0 for the receiver.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    packetBuffer.put(outputBuffer);

                    packetBuffer.rewind();

                    _output.receiveAudioFrames(packetBuffer, bufferInfo.presentationTimeUs);

                    _mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // After this notice the old array is stale, so later indices must be looked up
                    // in the fresh one.
                    outputBuffers = _mediaCodec.getOutputBuffers();
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Format changes are only logged, because the receiver was already told the
                    // format from the parameter input.
                    MediaFormat mediaFormat = _mediaCodec.getOutputFormat();
                    Log.i(TAG, "audio format changed: " + mediaFormat.toString());
                }
            }

            Log.i(TAG, "decoder thread exiting");
        }

        /**
         * Only sets the flag, so the caller must join to know the thread has stopped using the
         * codec.
         */
        public void cancel()
        {
            _shouldStop.set(true);
        }
    }
}
