/*
 * Encodes frames drawn on an input Surface to H.264 with a hardware MediaCodec and, when a file
 * name is given, writes them with optional audio into an MP4 through a MediaMuxer. The constructor
 * starts the codec, opens the muxer, starts the audio source if its file loads, then starts a
 * thread that drains encoder output. The video format comes from that thread and the audio format
 * from the audio thread, both through onAddTrack. The muxer starts only once every expected track
 * is added, which sets RecordState to 2, and samples are written only in that state. destroy ends
 * input, stops audio, joins the thread and then releases codec and muxer, in that order.
 */
package com.briviLio.midea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Implements the audio source's callback, so that source's thread delivers its track format and
 * compressed samples to this object.
 */
public class lxHwEncoder implements lxMp3ToPcm.Callback
{
    private static final String TAG = "VideoEncoderCore";

    /**
     * Called on the encoder thread once per run of consecutive failed loop passes, not once per
     * exception.
     */
    public interface ErrCallback
    {
        void lxHwEncoderErrorCbk(lxHwEncoder encoder);
    };

    /**
     * All three methods run on the encoder thread: SPS/PPS on each output format change, then
     * frames, then stop once when the thread leaves its loop.
     */
    public interface HwEncoderCallback
    {
        void lgHwEncoderSpsPps(byte[] sps, byte[] pps, int width, int height);
        void lgHwEncoderH264(byte[] data, long Ts, int Type);
        void lgHwEncoderStop();
    };
    /**
     * Decremented by the encoder thread for each released output buffer while above zero, so that
     * thread never drives it negative.
     */
    public int EncoderCount = 0;

    /**
     * Set to 1 at the end of the constructor, to 2 by onAddTrack when the muxer starts, and back
     * to 0 by destroy.
     */
    private int RecordState = 0;                                              // 录制状态  0: 空闲  1: 编码中  2: 正在录制
    /**
     * Zero means no origin yet; the first written sample's timestamp becomes the origin so the
     * track starts at 0.
     */
    private long vStartPtsUs  = 0;                                          // 开始时间
    private long aStartPtsUs  = 0;                                          // 开始时间
    public HwEncoderCallback Interface = null;

    // 音频相关操作
    private lxMp3ToPcm mp3ToPcm = new lxMp3ToPcm();
    /**
     * True only when a muxer exists and the audio file loaded and started; it decides whether the
     * muxer must wait for an audio track.
     */
    private boolean EnableAudio = false;

    // lgHardwareEncoder
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30;               // fps
    private static final int IFRAME_INTERVAL = 1;           // 1 second between I-frames
    /**
     * 8,000,000 bits per second, about 1 MB of video per second.
     */
    private static final int BIT_RATE = 8000000;
    private static final long EOS_WAIT_MS = 1000;          // how long destroy waits for end of stream

    private MediaMuxer mAVMuxer;
    private MediaCodec mVEncoder;
    private Surface mInputSurface;
    /**
     * -1 means the track is not added yet; onWriteSampleData drops samples for a negative index.
     */
    private int mVTrackIndex = -1;
    private int mATrackIndex = -1;
    public ErrCallback mErrCbk = null;
    private lxEncoderThread lgEThread;
    /**
     * Reused for every dequeue by the encoder thread; its fields describe only the current output
     * buffer, and onWriteSampleData rewrites its timestamp.
     */
    private MediaCodec.BufferInfo mVBufferInfo;

    /**
     * Throws ArithmeticException for a zero or negative size, and IOException when the codec or
     * muxer cannot be created; a null FileName gives encoding without a file and without audio.
     */
    public lxHwEncoder(int width, int height, String PcmPath, String FileName) throws IOException
    {
        if ((width <= 0) || (height <= 0))
        {
            throw new ArithmeticException("lxHwEncoder Error!");
        }
        mVBufferInfo = new MediaCodec.BufferInfo();

        Log.d(TAG, "lxHwEncoder 硬编码尺寸 W:" + width + "   H:" + height);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // With the Surface color format the input comes from createInputSurface, which must be
        // called after configure and before start, as done here.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mVEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mVEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mVEncoder.createInputSurface();
        mVEncoder.start();

        EnableAudio = false;
        mATrackIndex = -1;
        mVTrackIndex = -1;
        // 音视频混合
        if(FileName != null)
        {
            File outFile= new File(FileName);
            try
            {
                mAVMuxer = new MediaMuxer(outFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            catch (IOException e)
            {
                // The started encoder and its input surface are released before the failure is
                // passed on.
                mVEncoder.stop();
                mVEncoder.release();
                mInputSurface.release();
                throw e;
            }
            // load returns 0 on success; an empty or unloadable path leaves EnableAudio false, so
            // the muxer starts on the video track alone.
            if((!TextUtils.isEmpty(PcmPath)) && (mp3ToPcm.load(PcmPath) == 0))
            {
                // The audio thread starts before the encoder thread, so either may reach
                // onAddTrack first; the lock there orders them.
                mp3ToPcm.start(this);
                EnableAudio = true;
            }
        }
        else
        {
            mAVMuxer  = null;
        }
        // Started after the codec, since run reads the codec's output buffers at once.
        lgEThread = new lxEncoderThread();
        lgEThread.IsRuning = 1;
        lgEThread.start();

        RecordState = 1;
    }
    @Override
    // 存储格式
    public void onFormatChanged(MediaFormat format)
    {
        // Audio format path: the track is added with isVideo false.
        onAddTrack(format, false);
    }

    @Override
    // 存储音频数据
    public void onOutputBuffers(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo)
    {
        // Samples sent while mATrackIndex is still -1 or the muxer has not started are dropped.
        onWriteSampleData(mATrackIndex, byteBuffer, bufferInfo);
    }

    /**
     * Called from the encoder thread for video and from the audio thread for audio. The muxer can
     * start only after every expected track is added, and addTrack is not allowed afterwards, so
     * the two threads take turns here.
     */
    private synchronized void onAddTrack(MediaFormat format, boolean isVideo)
    {
        if(mAVMuxer!=null && format != null)
        {
            Log.i(TAG, String.format(Locale.ENGLISH, "onFormatChanged[%s]: %s", isVideo ? "视频" : "音频", format));
            if(isVideo)
            {
                vStartPtsUs  = 0;                                                   // 重置编码起始时间
                mVTrackIndex = mAVMuxer.addTrack(format);
            }
            else
            {
                aStartPtsUs  = 0;
                mATrackIndex = mAVMuxer.addTrack(format);
            }
            // 所需的轨道都已添加后才启动混合器
            boolean allTracksAdded = EnableAudio ? (mVTrackIndex != -1 && mATrackIndex != -1) : (mVTrackIndex != -1);
            if(allTracksAdded)
            {
                mAVMuxer.start();
                RecordState = 2;
            }
        }
    }

    /**
     * Sets the buffer's window to offset..offset+size and rebases the timestamp; example: first
     * video pts 5,000,000 is written as 0, the next at 5,033,333 as 33,333.
     */
    private void onWriteSampleData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo)
    {
        synchronized (this)
        {
            if(mAVMuxer!=null && RecordState == 2 && trackIndex >= 0)
            {
                byteBuffer.position(bufferInfo.offset);
                byteBuffer.limit(bufferInfo.offset + bufferInfo.size);

                // 设置时间戳
                if (trackIndex == mVTrackIndex)
                {
                    if(vStartPtsUs == 0)
                    {
                        vStartPtsUs = bufferInfo.presentationTimeUs;
                    }
                    // This changes the caller's BufferInfo; for video that is mVBufferInfo, so the
                    // timestamp later passed to lgHwEncoderH264 is the rebased one.
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - vStartPtsUs;
                }
                else if(trackIndex == mATrackIndex)
                {
                    if(aStartPtsUs == 0)
                    {
                        aStartPtsUs = bufferInfo.presentationTimeUs;
                    }
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - aStartPtsUs;
                }
                mAVMuxer.writeSampleData(trackIndex,  byteBuffer, bufferInfo);
            }
        }
    }

    /**
     * The order matters: signal end of input so the drain thread can reach end of stream, then
     * stop audio, then join the thread before the codec and muxer it uses are released. The thread
     * is given EOS_WAIT_MS to write what the encoder still holds before it is told to stop.
     */
    public void destroy()
    {
        EndOfInputStream();
        // stop joins the audio thread, so no audio sample is written after it returns.
        mp3ToPcm.stop();

        // The thread sets IsRuning to -1 when it exits, so a thread already finished is not joined
        // again.
        if((lgEThread != null) && (lgEThread.IsRuning > 0))
        {
            Log.d(TAG, "destroy: lgEThread 开始退出");
            try
            {
                // Waits up to EOS_WAIT_MS for the thread to leave on its own after the
                // end-of-stream buffer.
                lgEThread.join(EOS_WAIT_MS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Clearing the flag ends the loop at its next check; the interrupt only cuts the 1 ms
            // sleep short.
            lgEThread.IsRuning = 0;
            lgEThread.interrupt();

            try
            {
                lgEThread.join();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Log.d(TAG, "destroy: lgEThread 等待退出结束");
        }
        // Reached only after the join, so no dequeue is in flight when the codec is stopped.
        if(mVEncoder != null)
        {
            mVEncoder.stop();
            mVEncoder.release();
            mVEncoder = null;
        }
        if(mAVMuxer != null)
        {
            // The muxer is stopped only if it was started, which RecordState 2 marks; with audio
            // it waits for both tracks.
            if(RecordState == 2)
            {
                mAVMuxer.stop();
            }
            mAVMuxer.release();
            mAVMuxer = null;
        }
        RecordState = 0;
        lgEThread = null;
        mInputSurface = null;
        Log.d(TAG, "释放编码器!");
    }

    public void EndOfInputStream()
    {
        if(mVEncoder != null)
        {
            // A Surface-input encoder takes end of input through this call; it later yields an
            // output buffer flagged END_OF_STREAM that ends the drain loop.
            mVEncoder.signalEndOfInputStream();
        }
    }
    public int getRecordState()
    {
        return RecordState;
    }

    public Surface getInputSurface()
    {
        return mInputSurface;
    }

    /**
     * Polls the encoder's output, writes frames to the muxer and forwards SPS/PPS and frames to
     * Interface until IsRuning drops or end of stream arrives.
     */
    public class lxEncoderThread extends Thread
    {
        public volatile int IsRuning = 0;
        private int countstate = 100;

        public boolean hasError = false;
        @Override
        public void run()
        {
            Log.i(TAG, "开起编码线程");
            // Fetched once and refetched on INFO_OUTPUT_BUFFERS_CHANGED; indexes from
            // dequeueOutputBuffer point into this array.
            ByteBuffer[] OutPutBuffer = mVEncoder.getOutputBuffers();
            while (IsRuning > 0)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ignored)
                {

                }

                try
                {
                    // Waits up to 5000 µs, 5 ms, for an output buffer.
                    final int pos = mVEncoder.dequeueOutputBuffer(mVBufferInfo, 5000);
                    if(countstate != pos)
                    {
                        countstate = pos;
                    }
                    if(pos < 0)
                    {
                        switch (pos)
                        {
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                // Skips the hasError reset, since no buffer was handled.
                                continue;

                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                OutPutBuffer = mVEncoder.getOutputBuffers();
                                break;

                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat newFormat = mVEncoder.getOutputFormat();
                                // H.264 encoders put SPS in csd-0 and PPS in csd-1 of the output
                                // format; both are copied out in full by remaining().
                                onAddTrack(newFormat, true);

                                if(Interface != null)
                                {
                                    ByteBuffer spsb = newFormat.getByteBuffer("csd-0");
                                    ByteBuffer ppsb = newFormat.getByteBuffer("csd-1");
                                    byte[] sps = new byte[spsb.remaining()];
                                    spsb.get(sps, 0, sps.length);
                                    byte[] pps = new byte[ppsb.remaining()];
                                    ppsb.get(pps, 0, pps.length);
                                    Interface.lgHwEncoderSpsPps(sps, pps, newFormat.getInteger(MediaFormat.KEY_WIDTH), newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                }
                                break;
                        }
                    }
                    else
                    {
                        ByteBuffer byteBuffer = OutPutBuffer[pos];
                        if(byteBuffer == null)
                        {
                            continue;
                        }
                        // Codec config buffers get size 0 so they are neither muxed nor forwarded;
                        // the muxer takes this data from the format given to addTrack.
                        if((mVBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                        {
                            mVBufferInfo.size = 0;
                        }
                        if(mVBufferInfo.size > 0)
                        {
                            byteBuffer.position(mVBufferInfo.offset);
                            byteBuffer.limit(mVBufferInfo.offset + mVBufferInfo.size);
                            onWriteSampleData(mVTrackIndex, byteBuffer, mVBufferInfo);

                            // Only frames whose flags are exactly the key-frame flag or 0 are
                            // forwarded. Combined flags, such as end of stream, are not.
                            if(Interface!=null && (mVBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME || mVBufferInfo.flags == 0))
                            {
                                // The limit still sits at offset plus size, so remaining() equals
                                // the sample size; example: offset 0, size 1,200 gives a
                                // 1,200-byte copy.
                                byteBuffer.position(mVBufferInfo.offset);
                                byte[] encodeData = new byte[byteBuffer.remaining()];
                                byteBuffer.get(encodeData, 0, encodeData.length);
                                Interface.lgHwEncoderH264(encodeData, mVBufferInfo.presentationTimeUs, mVBufferInfo.flags);
                            }

                            byteBuffer.position(mVBufferInfo.offset);
                            byte[] encodeData = new byte[byteBuffer.remaining()];
                            byteBuffer.get(encodeData, 0, encodeData.length);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < Math.min(encodeData.length, 50); i++)
                            {
                                sb.append(String.format(Locale.ENGLISH, "%02x ", encodeData[i]));
                            }
                        }
                        // Returns the buffer to the codec; byteBuffer must not be read after this.
                        mVEncoder.releaseOutputBuffer(pos, false);
                        if(EncoderCount > 0)
                        {
                            EncoderCount --;
                        }
                        // An end-of-stream buffer ends the loop, which runs the stop callback and
                        // marks the thread as exited.
                        if ((mVBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        {
                            break;
                        }
                    }
                    // Reset after a good pass, so the next failure is reported again.
                    hasError = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Example: three failing passes in a row give one callback; a good pass
                    // between them allows another.
                    if(!hasError && (mErrCbk != null))
                    {
                        mErrCbk.lxHwEncoderErrorCbk(lxHwEncoder.this);
                    }
                    hasError = true;
                }
            }
            if(Interface!=null)
            {
                Interface.lgHwEncoderStop();
            }
            // Cleared so no callback follows lgHwEncoderStop; IsRuning -1 tells destroy the thread
            // has exited.
            Interface = null;
            IsRuning  = -1;
            Log.i(TAG, "退出编码线程");
        }
    }
}
