/*
 * Pictures posted to an encoder's input surface go into that codec's queue.
 * native_dequeueOutputBuffer reports the format change first, then hands out one sample per call
 * through four rotating output slots. A static map from surface to codec links postFrame to its
 * codec, and held counts unreleased slots so that isDrained can check them.
 */
package com.briviLio.midea;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's hardware H.264 encoder (Robolectric shadow of MediaCodec, whose own
 * shadow gives no input surface and no output). createInputSurface gives a real Surface; each
 * picture the renderer stand-in posts to it (see {@link #postFrame}) comes out of
 * dequeueOutputBuffer as one sample, the picture as JPEG bytes flagged as a key frame, after the
 * first INFO_OUTPUT_FORMAT_CHANGED; signalEndOfInputStream yields an END_OF_STREAM buffer. So
 * lxHwEncoder's own drain loop and MediaMuxer writes run. Everything else is Robolectric's
 * ShadowMediaCodec.
 */
@Implements(value = MediaCodec.class)
public class ShadowHwEncoderCodec extends ShadowMediaCodec {
    private static final int SLOTS = 4;
    private static final Map<Surface, ShadowHwEncoderCodec> inputs = new HashMap<>();
    private static volatile Point refusedSize = null;

    private final LinkedBlockingQueue<Sample> pending = new LinkedBlockingQueue<>();
    private final ByteBuffer[] outputs = new ByteBuffer[SLOTS];
    private int nextSlot = 0;
    private int held = 0;
    private volatile boolean formatReported = false;
    private int width = 0, height = 0;
    private Surface inputSurface = null;

    /** One compressed output sample. */
    private static class Sample {
        final byte[] data;
        final long ptsUs;
        final int flags;

        Sample(byte[] data, long ptsUs, int flags) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    /** A test switch: configure refuses this size (as a phone whose encoder lacks it), null = none. */
    public static void setRefusedSize(Point size) {
        refusedSize = size;
    }

    /** @return the encoder size behind this input surface, null when no encoder owns it */
    public static Point frameSize(Surface surface) {
        synchronized (inputs) {
            ShadowHwEncoderCodec codec = inputs.get(surface);
            return codec == null ? null : new Point(codec.width, codec.height);
        }
    }

    /** Encodes a picture posted to an encoder's input surface into one output sample. */
    public static void postFrame(Surface surface, Bitmap picture, long ptsUs) {
        ShadowHwEncoderCodec codec;
        synchronized (inputs) {
            codec = inputs.get(surface);
        }
        if (codec == null || picture == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sample is JPEG bytes, not the H.264 data a real MediaCodec encoder emits, and every
        // sample is flagged as a key frame, where a real encoder marks only periodic sync frames.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        codec.pending.add(new Sample(out.toByteArray(), ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME));
    }

    /** @return true when every live encoder has handed out and got back all its samples */
    public static boolean isDrained() {
        synchronized (inputs) {
            for (ShadowHwEncoderCodec codec : inputs.values()) {
                synchronized (codec) {
                    if (!codec.pending.isEmpty() || codec.held > 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (inputs) {
            inputs.clear();
        }
        refusedSize = null;
    }

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (MediaFormat.KEY_WIDTH.equals(keys[i])) {
                width = (Integer) values[i];
            } else if (MediaFormat.KEY_HEIGHT.equals(keys[i])) {
                height = (Integer) values[i];
            }
        }
        Point refused = refusedSize;
        if (refused != null && refused.x == width && refused.y == height) {
            throw new IllegalArgumentException("size not supported: " + width + "x" + height);
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    protected Surface createInputSurface() {
        // This stub makes no state check, unlike MediaCodec, which throws IllegalStateException
        // when createInputSurface is called other than after configure and before start.
        Surface surface = new Surface(new SurfaceTexture(0));
        synchronized (inputs) {
            inputs.put(surface, this);
        }
        inputSurface = surface;
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        pending.add(new Sample(new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    @Implementation
    protected void native_release() {
        synchronized (inputs) {
            inputs.remove(inputSurface);
        }
        pending.clear();
    }

    @Override
    @Implementation
    protected ByteBuffer[] getBuffers(boolean input) {
        return input ? super.getBuffers(true) : outputs;
    }

    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        if (input) {
            return super.getBuffer(true, index);
        }
        return (index >= 0 && index < SLOTS) ? outputs[index] : null;
    }

    /** First the format change, then one posted sample per call, waiting up to the timeout. */
    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Sample sample;
        try {
            sample = timeoutUs < 0 ? pending.take() : pending.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        if (sample == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        synchronized (this) {
            int index = nextSlot;
            nextSlot = (nextSlot + 1) % SLOTS;
            outputs[index] = ByteBuffer.wrap(sample.data);
            held++;
            info.set(0, sample.data.length, sample.ptsUs, sample.flags);
            return index;
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        releaseSlot(index);
    }

    private synchronized void releaseSlot(int index) {
        if (index >= 0 && index < SLOTS && outputs[index] != null) {
            outputs[index] = null;
            held--;
        }
    }

    /** video/avc at the configured size, with placeholder parameter sets (start code + NAL type). */
    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // These csd buffers are fixed five-byte values, where a real encoder reports the actual
        // parameter sets it generated.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68}));
        return format;
    }
}
