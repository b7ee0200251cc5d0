package com.lgProLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hand-gesture model. Its rule: a frame of which more than half the pixels are
 * pure-ish green (G > 200, R < 60, B < 60) shows a palm (one box, classname 2); more than half
 * pure-ish blue (B > 200, R < 60, G < 60) shows "yes" (classname 3); anything else shows nothing.
 */
public class lxGesture {
    public static final int CLASS_PALM = 2;
    public static final int CLASS_YES = 3;

    /** One detection: its class. */
    public static class lxBox {
        public int classname;
    }

    public lxGesture(Context context) {
    }

    /**
     * @param argb pixels as Bitmap.copyPixelsToBuffer leaves them, read as native-order ints. The
     *             bytes are the bitmap's memory, whose channel order depends on the platform
     *             (R,G,B,A on Android, so 0xAABBGGRR on little-endian; B,G,R,A under Robolectric's
     *             native graphics on x86): it is found once from a 1x1 bitmap of a known colour
     * @param flag true for that layout; false for plain Color ints 0xAARRGGBB
     */
    public List<lxBox> Detect(int[] argb, int w, int h, boolean flag) {
        if (argb == null || w <= 0 || h <= 0 || argb.length < w * h) {
            return new ArrayList<>();
        }
        int[] shift = flag ? bufferShifts() : new int[] {16, 8, 0};
        Counter counter = new Counter(w, h);
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            counter.add((p >>> shift[0]) & 0xff, (p >>> shift[1]) & 0xff, (p >>> shift[2]) & 0xff);
        }
        return counter.result();
    }

    private static int[] bufferShifts = null;

    /** @return the bit shifts of R, G and B in an int read from Bitmap.copyPixelsToBuffer */
    private static synchronized int[] bufferShifts() {
        if (bufferShifts == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.rgb(1, 2, 3));
            ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            probe.copyPixelsToBuffer(buf);
            int p = buf.getInt(0);
            int[] shift = new int[3];
            for (int s = 0; s < 32; s += 8) {
                int v = (p >>> s) & 0xff;
                if (v >= 1 && v <= 3) {
                    shift[v - 1] = s;
                }
            }
            // Anything unexpected: Android's R,G,B,A memory read in native order.
            boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
            bufferShifts = shift[0] != shift[1] && shift[1] != shift[2] && shift[0] != shift[2] ? shift
                    : (little ? new int[] {0, 8, 16} : new int[] {24, 16, 8});
        }
        return bufferShifts;
    }

    /** @param data I420 (YUV420p) frame; the colours are taken per 2x2 block */
    public List<lxBox> Detect(byte[] data, int w, int h) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        if (data == null || w <= 0 || h <= 0 || data.length < w * h + 2 * cw * ch) {
            return new ArrayList<>();
        }
        Counter counter = new Counter(w, h);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = (j / 2) * cw + i / 2;
                int y = (data[j * w + i] & 0xff) - 16;
                int u = (data[w * h + c] & 0xff) - 128;
                int v = (data[w * h + cw * ch + c] & 0xff) - 128;
                counter.add((298 * y + 409 * v + 128) >> 8,
                        (298 * y - 100 * u - 208 * v + 128) >> 8, (298 * y + 516 * u + 128) >> 8);
            }
        }
        return counter.result();
    }

    /** Counts the marker pixels of each class. */
    private static class Counter {
        private final int w, h;
        private final int[] count = new int[2];

        Counter(int w, int h) {
            this.w = w;
            this.h = h;
        }

        void add(int r, int g, int b) {
            int k;
            if (g > 200 && r < 60 && b < 60) {
                k = 0;
            } else if (b > 200 && r < 60 && g < 60) {
                k = 1;
            } else {
                return;
            }
            count[k]++;
        }

        List<lxBox> result() {
            List<lxBox> boxes = new ArrayList<>();
            for (int k = 0; k < 2; k++) {
                if (count[k] * 2L > (long) w * h) {
                    lxBox box = new lxBox();
                    box.classname = k == 0 ? CLASS_PALM : CLASS_YES;
                    boxes.add(box);
                }
            }
            return boxes;
        }
    }
}
