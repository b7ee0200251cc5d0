package com.briviLio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;

import com.briviLio.midea.ShadowHwEncoderCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native GL renderer liblxEglView behind lxEglView's native methods (Robolectric
 * shadow). It keeps the picture (a bitmap copy, YUV420p turned into ARGB pixels, or a colour) and
 * the view state (scale within its limits, move, rotation, roll, mirror, content mode, split),
 * answers a snapshot by rendering the picture at the asked size and calling back onSnapshotCbk,
 * and while recording draws each new picture onto the encoder's input surface and hands it to
 * {@link ShadowHwEncoderCodec}.
 */
@Implements(value = lxEglView.class, isInAndroidSdk = false)
public class ShadowLxEglView extends ShadowSurfaceView {
    private static long nextHandle = 1;

    @RealObject private lxEglView realEglView;

    private long handle = 0;

    private Bitmap picture = null;
    private int color = Color.BLACK;

    private float scale = 1.0f, sclMin = 1.0f, sclMax = 1.0f;
    private float scalePtX = 0.5f, scalePtY = 0.5f;
    private float moveX = 0, moveY = 0;
    private float rotate = 0, roll = 0;
    private boolean mirrorX = false, mirrorY = false;
    private int contentMode = 0;
    private int splitCols = 1, splitRows = 1;
    private final List<Long> filters = new ArrayList<>();

    private Surface recSurface = null;
    private long recStartMs = 0;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long getTimeUs() {
        return System.nanoTime() / 1000;
    }

    /** The sig key is not checked (it may be empty). */
    @Implementation
    protected long ntvCreate(String SigKey) {
        synchronized (ShadowLxEglView.class) {
            handle = nextHandle++;
        }
        return handle;
    }

    @Implementation
    protected void ntvDestroy(long lxCntx) {
        ntvStopRec(lxCntx);
        handle = 0;
        picture = null;
    }

    /** Runs the task at once: the caller's thread stands in for the GL thread. */
    @Implementation
    protected void ntvAddRunnable(long lxCntx, Runnable mRun) {
        if (mRun != null) {
            mRun.run();
        }
    }

    /** Pictures are drawn on demand (snapshot, recording), so a render request has nothing to do. */
    @Implementation
    protected void ntvRequestRender(long lxCntx) {
    }

    /** The view's own surface is not drawn on (see ntvRequestRender). */
    @Implementation
    protected void ntvSurfaceCreated(long lxCntx, Surface surface) {
    }

    @Implementation
    protected void ntvSurfaceChanged(long lxCntx, Surface surface, int width, int height) {
    }

    @Implementation
    protected void ntvSurfaceDestroyed(long lxCntx) {
    }

    // ---- picture ----

    @Implementation
    protected int ntvSetColor(long lxCntx, int Color) {
        synchronized (this) {
            picture = null;
            color = Color;
        }
        onNewPicture();
        return 0;
    }

    @Implementation
    protected int ntvSetBitmap(long lxCntx, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        synchronized (this) {
            picture = copy;
        }
        onNewPicture();
        return 0;
    }

    /** I420 layout: Y plane, then U and V at half size; BT.601 to ARGB. */
    @Implementation
    protected int ntvSetYuv420p(long lxCntx, byte[] data, int Width, int Height) {
        int ySize = Width * Height;
        int cw = (Width + 1) / 2, ch = (Height + 1) / 2;
        if (data == null || Width <= 0 || Height <= 0 || data.length < ySize + 2 * cw * ch) {
            return -1;
        }
        int[] argb = new int[ySize];
        for (int j = 0; j < Height; j++) {
            for (int i = 0; i < Width; i++) {
                int c = (j / 2) * cw + i / 2;
                int y = (data[j * Width + i] & 0xff) - 16;
                int u = (data[ySize + c] & 0xff) - 128;
                int v = (data[ySize + cw * ch + c] & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[j * Width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(argb, Width, Height, Bitmap.Config.ARGB_8888);
        synchronized (this) {
            picture = bmp;
        }
        onNewPicture();
        return 0;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Renders the picture at w x h and calls back the real object's onSnapshotCbk. */
    @Implementation
    protected void ntvSnapshot(long lxCntx, int w, int h, int type, String path) {
        if (w <= 0 || h <= 0) {
            snapshotCallback(-1, w, h, type, null, path);
            return;
        }
        Bitmap shot = render(w, h);
        IntBuffer buf = IntBuffer.allocate(w * h);
        shot.copyPixelsToBuffer(buf);
        snapshotCallback(0, w, h, type, buf.array(), path);
    }

    private void snapshotCallback(int state, int w, int h, int type, int[] data, String path) {
        ReflectionHelpers.callInstanceMethod(lxEglView.class, realEglView, "onSnapshotCbk",
                ClassParameter.from(int.class, state),
                ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h),
                ClassParameter.from(int.class, type),
                ClassParameter.from(int[].class, data),
                ClassParameter.from(String.class, path));
    }

    // ---- recording ----

    @Implementation
    protected long ntvRecTms(long lxCntx) {
        synchronized (this) {
            return recSurface == null ? 0 : System.currentTimeMillis() - recStartMs;
        }
    }

    @Implementation
    protected int ntvStartRec(long lxCntx, Surface surface, boolean EnableAcc) {
        if (surface == null) {
            return -1;
        }
        synchronized (this) {
            recSurface = surface;
            recStartMs = System.currentTimeMillis();
        }
        return 0;
    }

    @Implementation
    protected int ntvStopRec(long lxCntx) {
        synchronized (this) {
            recSurface = null;
            recStartMs = 0;
        }
        return 0;
    }

    /** While recording, draws the new picture onto the encoder's surface and hands it on. */
    private void onNewPicture() {
        Surface surface;
        synchronized (this) {
            surface = recSurface;
        }
        if (surface == null) {
            return;
        }
        Point size = ShadowHwEncoderCodec.frameSize(surface);
        if (size == null) {
            return;
        }
        Bitmap frame = render(size.x, size.y);
        // Under NATIVE graphics a SurfaceTexture(0) surface has no buffer to lock; the picture
        // still reaches the encoder through postFrame.
        if (surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        }
        ShadowHwEncoderCodec.postFrame(surface, frame, System.nanoTime() / 1000);
    }

    // ---- filters ----

    @Implementation
    protected int ntvAddFilter(long lxCntx, long FilterCntx) {
        filters.add(FilterCntx);
        return 0;
    }

    @Implementation
    protected int ntvDelFilter(long lxCntx, long FilterCntx) {
        return filters.remove(Long.valueOf(FilterCntx)) ? 0 : -1;
    }

    @Implementation
    protected void ntvCleanFilter(long lxCntx) {
        filters.clear();
    }

    // ---- view state ----

    @Implementation
    protected void ntvSetSplitScreen(long lxCntx, int Col, int Row) {
        splitCols = Math.max(1, Col);
        splitRows = Math.max(1, Row);
    }

    @Implementation
    protected void ntvSetContentMode(long lxCntx, int mode) {
        contentMode = mode;
    }

    @Implementation
    protected void ntvSetMirror(long lxCntx, boolean MirrorX, boolean MirrorY) {
        mirrorX = MirrorX;
        mirrorY = MirrorY;
    }

    @Implementation
    protected void ntvTurnMirror(long lxCntx, boolean MirrorX, boolean MirrorY) {
        mirrorX ^= MirrorX;
        mirrorY ^= MirrorY;
    }

    /** Moves the picture to (x, y) and sets its scale c. */
    @Implementation
    protected void ntvSetPtMove(long lxCntx, float x, float y, float c) {
        ntvSetStMove(lxCntx, x, y);
        ntvSetScale(lxCntx, c);
    }

    @Implementation
    protected void ntvSetPtMoveDx(long lxCntx, float DtX, float DtY, float DtC) {
        ntvSetStMoveDx(lxCntx, DtX, DtY);
        ntvSetScale(lxCntx, scale + DtC);
    }

    @Implementation
    protected boolean ntvBStMoveX(long lxCntx) {
        return moveX != 0;
    }

    @Implementation
    protected boolean ntvBStMoveY(long lxCntx) {
        return moveY != 0;
    }

    @Implementation
    protected lxEglView.lxPt2f ntvGetStMove(long lxCntx) {
        return new lxEglView.lxPt2f(moveX, moveY);
    }

    @Implementation
    protected void ntvSetStMove(long lxCntx, float x, float y) {
        moveX = x;
        moveY = y;
    }

    @Implementation
    protected void ntvSetStMoveDx(long lxCntx, float DtX, float DtY) {
        moveX += DtX;
        moveY += DtY;
    }

    @Implementation
    protected void ntvSetRoll(long lxCntx, float Rad) {
        roll = Rad;
    }

    @Implementation
    protected float ntvGetScale(long lxCntx) {
        return scale;
    }

    @Implementation
    protected void ntvSetScale(long lxCntx, float Val) {
        scale = Math.max(sclMin, Math.min(sclMax, Val));
    }

    @Implementation
    protected void ntvSetLimtScale(long lxCntx, float SclMin, float SclMax) {
        sclMin = Math.min(SclMin, SclMax);
        sclMax = Math.max(SclMin, SclMax);
        ntvSetScale(lxCntx, scale);
    }

    @Implementation
    protected void ntvSetScaleDx(long lxCntx, float DtScale, float SclPtX, float SclPtY) {
        scalePtX = SclPtX;
        scalePtY = SclPtY;
        ntvSetScale(lxCntx, scale + DtScale);
    }

    @Implementation
    protected void ntvSetRotate(long lxCntx, float Angle) {
        rotate = Angle;
    }

    @Implementation
    protected void ntvSetRotateDx(long lxCntx, float Angle) {
        rotate += Angle;
    }

    // ---- rendering ----

    /**
     * Draws the picture (or the colour) into a w x h bitmap: split into cols x rows tiles, each
     * showing the picture rotated, fitted per content mode (0 stretch, 1 fit, 2 fill), zoomed by
     * the scale about the pinch point, moved (fractions of a tile) and mirrored.
     */
    private synchronized Bitmap render(int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (picture == null) {
            canvas.drawColor(color);
            return out;
        }
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float tw = (float) w / splitCols, th = (float) h / splitRows;
        for (int r = 0; r < splitRows; r++) {
            for (int c = 0; c < splitCols; c++) {
                canvas.save();
                canvas.clipRect(c * tw, r * th, (c + 1) * tw, (r + 1) * th);
                canvas.drawBitmap(picture, tileMatrix(c * tw, r * th, tw, th), paint);
                canvas.restore();
            }
        }
        return out;
    }

    private Matrix tileMatrix(float x0, float y0, float tw, float th) {
        float bw = picture.getWidth(), bh = picture.getHeight();
        float angle = rotate + (float) Math.toDegrees(roll);
        Matrix m = new Matrix();
        m.setRotate(angle);
        RectF bounds = new RectF(0, 0, bw, bh);
        m.mapRect(bounds);
        float sx = tw / bounds.width(), sy = th / bounds.height();
        if (contentMode == 1) {
            sx = sy = Math.min(sx, sy);
        } else if (contentMode == 2) {
            sx = sy = Math.max(sx, sy);
        }
        m.setTranslate(-bw / 2, -bh / 2);
        m.postRotate(angle);
        m.postScale(sx * (mirrorX ? -1 : 1), sy * (mirrorY ? -1 : 1));
        m.postTranslate(tw / 2 + moveX * tw, th / 2 + moveY * th);
        m.postScale(scale, scale, scalePtX * tw, scalePtY * th);
        m.postTranslate(x0, y0);
        return m;
    }

    // ---- state for tests ----

    /** @return the picture last set, null when a colour is shown */
    public synchronized Bitmap getPicture() {
        return picture;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    /** @return {columns, rows} */
    public int[] getSplit() {
        return new int[] {splitCols, splitRows};
    }

    public synchronized boolean isRecording() {
        return recSurface != null;
    }
}
