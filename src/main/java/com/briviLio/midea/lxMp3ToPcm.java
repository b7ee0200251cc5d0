/*
 * Reads the first track of a media file with MediaExtractor, decodes it with MediaCodec on its own
 * thread, plays the decoded PCM through AudioTrack, and passes the track format and each
 * compressed sample to a Callback. load must return 0 before start; start runs AACDecoderAndPlay
 * on a new thread, and stop sets eosReceived, interrupts and joins it. The worker releases decoder
 * and extractor itself when it ends, so each successful load serves one start. mState is 1 once
 * started, 2 while decoding and 0 otherwise.
 */
package com.briviLio.midea;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lxMp3ToPcm
{
    /**
     * Both methods run on the decoding thread; onFormatChanged comes once, before any sample is
     * passed on.
     */
    public interface Callback
    {
        void onFormatChanged(MediaFormat format);

        void onOutputBuffers(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }
    public  Callback mCallback = null;

    private static final String TAG = "xxh lxMp3ToPcm";
    /**
     * 5000 µs, 5 ms, for each input and output dequeue.
     */
    private static final int TIMEOUT_US = 5000;

    private MediaExtractor mExtractor;
    private MediaCodec     mDecoder;
    private MediaFormat    mFormat;

    private int mSampleRate = 0;
    private int mChannel = 0;
    private long mDurationUs = 0;

    private int mState = 0;

    private Thread  mThread = null;
    /**
     * Volatile because stop writes it on the caller's thread while the worker loop reads it.
     */
    private volatile boolean eosReceived = false;

    /**
     * Fills the sample rate, channel count and duration only for an audio MIME type; the first two
     * later size the AudioTrack. Example: 180,500,000 µs logs as 180s through integer division.
     */
    private void onPrintfAudioFormat(MediaFormat format)
    {
        if(format == null)
        {
            return;
        }
        Log.d(TAG, "format:" + format);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/"))
        {
            return;
        }
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannel    = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mDurationUs = format.getLong(MediaFormat.KEY_DURATION);

        Log.d(TAG, "MIME:" + mime + "  采样率:" + mSampleRate + "  通道:" + mChannel + "  时间:" + mDurationUs/1000/1000 + "s");
    }

    /**
     * Returns -1 for a null url, -2 when the first track is not audio, -3 on IOException, else 0
     * with the decoder started.
     */
    public int load(String url)
    {
        if(url == null)
        {
            return -1;
        }
        Log.w(TAG, "url: " + url);

        try
        {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(url);

            // Only track 0 is looked at; a file whose audio sits on another track gives -2.
            mFormat    = mExtractor.getTrackFormat(0);
            String mime = mFormat.getString(MediaFormat.KEY_MIME);
            if (!(mime!=null && mime.startsWith("audio/")))
            {
                mExtractor.release();
                mExtractor = null;
                return - 2;
            }

            mExtractor.selectTrack(0);
            onPrintfAudioFormat(mFormat);

            // The decoder follows the track's MIME type, so any audio format the device can decode
            // is accepted.
            mDecoder = MediaCodec.createDecoderByType(mime);
            mDecoder.configure(mFormat, null, null, 0);
            mDecoder.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (mExtractor != null)
            {
                mExtractor.release();
                mExtractor = null;
            }
            return - 3;
        }
        return 0;
    }

   public int state()
   {
       return mState;
   }

    /**
     * Returns -1 before a successful load, or after a worker has finished and released the
     * decoder.
     */
    public int start(Callback callback)
    {
        if(mDecoder == null)
        {
            return -1;
        }
        mCallback = callback;
        mState = 1;
        // Cleared here, before the thread starts, so a stop that comes at once is not lost.
        eosReceived = false;
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AACDecoderAndPlay();
            }
        });
        mThread.start();
        return 0;
    }

    /**
     * Without a started thread, only the flag and callback are reset.
     */
    public void stop()
    {
        eosReceived = true;
        if(mThread != null)
        {
            // The interrupt cuts the 5 ms sleep short; the loop then sees eosReceived and leaves.
            mThread.interrupt();
            try
            {
                mThread.join();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Cleared after the join, so no callback arrives once stop returns.
        mCallback = null;
    }

    private void AACDecoderAndPlay()
    {
        mState = 2;

        // Only a count of 2 maps to stereo; any other count is played as mono.
        int channel = (mChannel == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                               mSampleRate, channel,
                                               AudioFormat.ENCODING_PCM_16BIT,
                                               minBufferSize,
                                               AudioTrack.MODE_STREAM);
        audioTrack.play();

        // Staging copy for the callback; a compressed sample over 1,048,576 bytes makes put throw
        // BufferOverflowException.
        ByteBuffer byteBuffer    = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo    mediaBufferInfo = new MediaCodec.BufferInfo();

        // Sent before any sample so the receiver can add its track before samples arrive.
        if(mCallback!=null)
        {
            mCallback.onFormatChanged(mFormat);
        }

        // Input buffers are fetched once; output buffers are refetched on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] decoderInputBuffers  = mDecoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = mDecoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        long LastSampleTime = 0;
        // Ends when stop sets the flag or a decoded buffer carries END_OF_STREAM.
        while (!eosReceived)
        {
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException ignored)
            {

            }

            // With no free input buffer the output is still drained below; that frees the input
            // buffers the decoder holds, and after end of stream none come back at all.
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if(inIndex >= 0)
            {
                ByteBuffer buffer = decoderInputBuffers[inIndex];
                // A negative size means the track is exhausted, so an empty input flagged
                // END_OF_STREAM is queued.
                int sampleSize = mExtractor.readSampleData(buffer, 0);
                if (sampleSize < 0)
                {
                    Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM  " + buffer.capacity());
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                else
                {
                    long sampleTime = mExtractor.getSampleTime();
                    if(mCallback!=null)
                    {
                        // 将原始音频帧转交给回调写入混合器
                        byteBuffer.clear();
                        byte[] encodeData = new byte[sampleSize];
                        // This moves the input buffer's position, but queueInputBuffer below
                        // passes offset 0 and the size explicitly, so the decoder still gets the
                        // whole sample.
                        buffer.get(encodeData);
                        byteBuffer.put(encodeData);
                        // Example: a 417-byte sample becomes offset 0, size 417, its pts and no
                        // flags, matching the data at the start of byteBuffer.
                        mediaBufferInfo.set(0, sampleSize, sampleTime, 0);
                        mCallback.onOutputBuffers(byteBuffer, mediaBufferInfo);
                    }

                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, 0);
                    mExtractor.advance();
                    LastSampleTime = sampleTime;
                }
            }

            int outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
            switch (outIndex)
            {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    decoderOutputBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat format = mDecoder.getOutputFormat();
                    // The playback rate follows the sample rate the decoder reports.
                    audioTrack.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer outBuffer = decoderOutputBuffers[outIndex];
                    // Copies info.size bytes from info.offset; in stream mode write blocks until
                    // the data is queued for playback.
                    byte[] outData  = new byte[info.size];
                    outBuffer.position(info.offset);
                    outBuffer.get(outData);


                    //播放
                    audioTrack.write(outData, 0, info.size);

                    outBuffer.clear();
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                Log.i(TAG, "转码成功++++++++++++++");
                break;
            }
        }
        // Cleanup runs on the worker whether stop or end of stream ended the loop.
        audioTrack.stop();
        audioTrack.release();
        Log.i(TAG, "转码结束");

        if (mDecoder != null)
        {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }

        if (mExtractor != null)
        {
            mExtractor.release();
            mExtractor = null;
        }
        // With mDecoder now null, another start needs a fresh load.
        mState = 0;
    }
}
