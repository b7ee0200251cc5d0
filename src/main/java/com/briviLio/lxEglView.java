/*
 * A SurfaceView that hands its surface lifecycle, content, filters, view transforms, snapshots and
 * recording to a native object, whose handle lxCntx comes from init and is cleared by destroy.
 * Touch input is turned into gestures in Java. A one-finger drag pans the content, taps are
 * counted into single or double clicks using a delayed Handler message, and two-finger pinches go
 * through a ScaleGestureDetector into onSetScale, which clamps the scale to mSclMin..mSclMax.
 * onSnapshotCbk turns an ARGB int array into a JPEG file. createEncoder and stopRecord bracket a
 * recording that renders into an lxHwEncoder input surface.
 */
package com.briviLio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briviLio.lxFilter.lxFilter;
import com.briviLio.midea.lxHwEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Locale;

import unnamed.FileUtil;

/** @brief 视图类,可实现图片缩放拖动,视频缩放拖动,VR内容显示,视频编码功能,你可以继承它实现其他更多功能 */
@SuppressWarnings("ConstantConditions")
public class lxEglView extends SurfaceView implements SurfaceHolder.Callback
{
    static { System.loadLibrary("lxEglView"); }
    private static final String TAG = "lxEglView";

    private       Context mCntx  = null; ///< 本地化的 Context 语境
    /**
     * First argument of every native call. init sets it and destroy resets it to 0, so any call
     * made after destroy passes 0.
     */
    private       long    lxCntx = 0;    ///< lxEglView.C++ 对象

    //<editor-fold desc="♦ 接口回调类">
    /**
     * @brief 触摸坐标
     */
    public static class lxPt2f
    {
        public float x = 0.0f;
        public float y = 0.0f;

        public lxPt2f(){}
        public lxPt2f(float x,float y){ this.x = x; this.y = y; }

        public void set  (float x,float y)     { this.x = x;    this.y = y;    }
        public void set  (lxPt2f xy)           { this.x = xy.x; this.y = xy.y; }
        /**
         * Halves both components, so a size of (800,600) gives its midpoint (400,300).
         */
        public lxPt2f center()                 { return new lxPt2f(this.x/2.0f,     this.y/2.0f);   }

        /**
         * Each arithmetic method works component-wise and returns a new point, leaving this one
         * unchanged.
         */
        public lxPt2f add (lxPt2f xy)          { return new lxPt2f(this.x + xy.x,   this.y + xy.y); }
        public lxPt2f sub (lxPt2f xy)          { return new lxPt2f(this.x - xy.x,   this.y - xy.y); }
        public lxPt2f mul (lxPt2f xy)          { return new lxPt2f(this.x * xy.x,   this.y * xy.y); }
        /**
         * A zero component in the divisor gives Infinity or NaN under float rules; no exception is
         * thrown.
         */
        public lxPt2f div (lxPt2f xy)          { return new lxPt2f(this.x / xy.x,   this.y / xy.y); }

        public lxPt2f add (float x,float y)    { return new lxPt2f(this.x + x,      this.y + y);    }
        public lxPt2f sub (float x,float y)    { return new lxPt2f(this.x - x,      this.y - y);    }
        public lxPt2f mul (float x,float y)    { return new lxPt2f(this.x * x,      this.y * y);    }
        public lxPt2f div (float x,float y)    { return new lxPt2f(this.x / x,      this.y / y);    }
    };

    /**
     * @brief 控件内容显示模式
     */
    public enum ContentMode
    {
        /**
         * setContentMode(ContentMode) sends these to native as 0, 1 and 2, in declaration order.
         */
        ScaleToFill,     ///< 拉伸到窗口无边框,比例会改变
        AspectFit,       ///< 完全显示到窗口，最大化保持原图比例,不填充。
        AspectFill,      ///< 将整个窗口填充，最大化保持原图比例,完全显示。
    }

    /**
     * @brief 回调接口
     */
    public interface Callback
    {
        /** @brief 获取控件触摸的位置 */
        void setView(lxPt2f pt);
    }
    ///===============================================================================================

	//<editor-fold desc="手势回调">
    /**
     * @brief 手势回调接口
     */
    public interface GestureCbk
    {
        /**
         * @brief 手指点击屏幕回调接口
         * @param lxEglView 当前视图对象
         * @param Count 点击的次数
         */
        void lxEglViewTouchEvenCbk(lxEglView lxEglView,int Count);
        /**
         * @brief 手指缩放事件
         * @param lxEglView 当前视图对象
         * @param State     0=停止 1=开始 2=缩放中
         */
        void lxEglViewScaleChangeCbk(lxEglView lxEglView,int State);
    }
    /**
     * When null, clicks and scale changes are only logged and no callback is made.
     */
    public GestureCbk mGestureCbk = null;    ///< 手势回调对象
    /**
     * Time in ms of the last ACTION_DOWN. A new down 300 ms or more after it resets mClickCount.
     */
    private long ClickOldTms      = 0;       ///< 点击时间
    /**
     * Becomes 1 when a second finger goes down and 0 on a pointer-up or a fresh down. Together
     * with a pointer count of 2 it decides whether events reach the scale detector.
     */
    private int isPointer        = 0;       ///< 是否手指缩放
    /**
     * Set to 2 once a two-finger event reaches the detector. Until the next ACTION_DOWN resets it,
     * moves don't pan and lifting the finger doesn't count as a tap.
     */
    private int OldpointerCount  = 0;       ///< 手指持续接触屏幕个数
    /**
     * More than 10 moves since the down means the up is treated as a drag rather than a tap.
     */
    private int mMoveCount       = 0;       ///< 手指在屏幕上的移动了多少次
    private int mClickCount      = 0;       ///< 当前点击了多少次
    /**
     * These three points are reused for every touch event instead of allocating new ones.
     */
    private final lxPt2f oldPt   = new lxPt2f();
    private final lxPt2f newPt   = new lxPt2f();
    private final lxPt2f dtPt    = new lxPt2f();
    /**
     * The message "what" for the delayed single-click report.
     */
    private final static int MSG_SingleClick = 0x5555;
    /**
     * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the view.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage (Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == MSG_SingleClick)
            {
                // Drops any other pending copies, so each wait ends in at most one single-click
                // callback.
                mHandler.removeMessages(MSG_SingleClick);
                Log.d(TAG,"单击");
                if(mGestureCbk != null) mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this,1);
            }
        }
    };
    ///===============================================================================================
    //</editor-fold>

    public  Callback        mCbk      = null;   ///< 触摸回调接口
    /**
     * Non-null exactly while a recording made by createEncoder is active. createEncoder refuses to
     * start while it is set.
     */
    private lxHwEncoder     mHwEncoder= null;   ///< 当前编码器对象
    private boolean         bVr3d     = false;  ///< 是否是 VR3D 模式，左右分屏显示可查看 VR 眼镜
    /**
     * Filled in by surfaceChanged. Until then both values are 0, and normalizing the pinch focus
     * would divide by zero.
     */
    private final  lxPt2f   WinSize   = new lxPt2f();///< 当前视图大小
    private ScaleGestureDetector scaleGestureDetector;///< 缩放手势
    /**
     * onSetScale uses these to clamp the scale. init also sends them to native.
     */
    private float mSclMin = 1.0f,mSclMax = 5.9f;      ///< 缩放倍率限制


    /**
     * 初始化
     * @param context  接口 Activity 环境
     */
    public lxEglView(@NonNull Context context) {
        super(context);
        // All three constructors finish in the same init.
        init(context);
    }
    public lxEglView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public lxEglView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    ///===============================================================================================
    private void init(@NonNull Context context)
    {
        // Kept for the scale detector, the media-scan broadcast and FileUtil.getDisplayPath.
        mCntx = context;
        // Passes the app's "LXLIB_SIGKEY" meta-data value to native creation; getInfo returns null
        // when the package name lookup fails or the app has no meta-data.
        lxCntx = ntvCreate(getInfo(context,"LXLIB_SIGKEY"));
        // The native handle already exists when the holder callback is registered, so the surface
        // callbacks always see it set.
        getHolder().addCallback(this);
        setLimtScale(mSclMin,mSclMax);
        // The inner listener reads WinSize and the scale limits of this view.
        scaleGestureDetector = new ScaleGestureDetector(mCntx, new MyScaleGestureDetector());

    }
    /**
     * Reads a string from the application's manifest meta-data; returns null on
     * NameNotFoundException or when the manifest declares no meta-data.
     */
    public static String getInfo(Context context, String metaDataName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString also gives null when the key is missing or not mapped to a String.
            return info.metaData == null ? null : info.metaData.getString(metaDataName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    //==============================================================================================
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Hands the new Surface to the native object.
        ntvSurfaceCreated(lxCntx,holder.getSurface());
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // WinSize is updated before the native resize, so later pinches normalize against the
        // current size.
        WinSize.set(width,height);
        ntvSurfaceChanged(lxCntx,holder.getSurface(),width,height);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ntvSurfaceDestroyed(lxCntx);
    }
    //</editor-fold>
    ///===============================================================================================
    //<editor-fold desc="♦ 播放器接口">
    /** 注销本对象 */
    public void destroy() {
        // The native object is released first, then the handle is zeroed.
        ntvDestroy(lxCntx); // 删除本对象
        lxCntx = 0;
    }

    /**
     * @brief 异步回调
     */
    public void addRunnable(Runnable mRun)
                   { ntvAddRunnable(lxCntx,mRun); }

    /**
     * @brief 请求渲染
     */
    public void requestRender()
                   { ntvRequestRender(lxCntx); }
    //===============================================================================================
    /**
     * 为连接的本地化解码器设置颜色数据
     * @param color         颜色数据
     */
    public synchronized int set(int color)
                   { return ntvSetColor(lxCntx,color); }
    /**
     * 为连接Op的本地化解码器设置图片数据
     * @param bitmap        解码器的Bitmap
     */
    public synchronized int  set(Bitmap bitmap)
                   { return ntvSetBitmap(lxCntx,bitmap);}
    /**
     * 为连接Op的本地化解码器设置YUV420p视频数据
     * @param data              解码器视频的YUV420P数据
     * @param Width             视频宽度
     * @param Height            视频高度
     */
    public synchronized int  set(byte[] data, int Width, int Height)
                    { return  ntvSetYuv420p(lxCntx,data, Width, Height); }

    //</editor-fold>
    ///===============================================================================================
    //<editor-fold desc="♦ 编码接口">

    public void snapshot(int w,int h,int type,String path)
                   { ntvSnapshot(lxCntx,w,h,type,path); requestRender();}
    private void onSnapshotCbk(int State,int w,int h,int type,int[] data,String path)
    {
        // Every call is logged, including the ones rejected below.
        Log.d(TAG, String.format(Locale.ENGLISH, "截图回调[%d]: %dx%d  type:%d  dsize:%d  %s", State,
                w,h,type,(data!=null)?data.length:0,path));
        // Nothing is saved without pixel data or with a non-positive size. Only State 0 is
        // handled; other states are only logged.
        if(data==null) return;
        if(w <= 0 || h <= 0)return;
        switch (State)
        {
            case 0: {
                // copyPixelsFromBuffer copies the ints raw into bitmap memory, so data needs at
                // least w*h entries (a 4x3 snapshot needs 12). A shorter array makes it throw.
                Bitmap bmp = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer( IntBuffer.wrap(data) );
                // Saving happens before the path check; onSaveBitmap itself returns on a null
                // path.
                onSaveBitmap(bmp,path);
                // Paths ending in ".pic" are saved but not registered or logged.
                if(!TextUtils.isEmpty(path)&&!path.endsWith(".pic")) {
                    String logInfo = null;
                    // From API 29 FileUtil.getDisplayPath is used; the scanner broadcast is sent only on older
                    // releases, and its failure is only logged.
                    if(Build.VERSION.SDK_INT>=29){
                        File f = new File(path);
                        logInfo = "["+ ">=29 " + FileUtil.getDisplayPath(mCntx, f) + "] " + path;
                    }else{
                        try {
                            mCntx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logInfo = "["+ "<29" + "]" + path;
                    }
                    Log.i(TAG, "抓拍: "+w+"x"+h+" path:"+logInfo);
                }
            }break;
        }
    }
    public static void onSaveBitmap(Bitmap b,String PName)
    {
        // Does nothing on a null bitmap or name, or when the path names a directory.
        if(b == null || PName == null )return;
        final File file = new File(PName);
        if (file.isDirectory())return;
        if (file.exists())file.delete();
        // The stream is closed whether or not writing succeeds.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The data is always written as JPEG at quality 100, whatever extension the path has.
            // A false result from compress is only logged.
            boolean state = b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            Log.i(TAG, "截图保存:"+state+"   path:"+PName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** @return 返回录像状态,没有编码器时为0 */
    public int getRecState()
    {
        return mHwEncoder!=null ?mHwEncoder.getRecordState() :0 ;
    }
    /** @return 返回录像时长毫秒*/
    public long getRecTimeMs()
    {
        // Comes straight from native and doesn't depend on mHwEncoder.
        return ntvRecTms(lxCntx);
    }

    /**
     * @brief 开启硬编码录像
     * @param FrameWidth  视频宽
     * @param FrameHeight 视频高
     * @param EnableAcc   是否开启硬件加速
     * @param HwEncoderCbk 媒体采集回调
     * @param ErrCbk       错误回调
     * @return             0=成功
     */
    public int startLRecord(int FrameWidth, int FrameHeight, boolean EnableAcc,
                            lxHwEncoder.HwEncoderCallback HwEncoderCbk, lxHwEncoder.ErrCallback ErrCbk)
                    { return createEncoder(FrameWidth,FrameHeight,null,null,EnableAcc,HwEncoderCbk,ErrCbk); }

    /**
     * @brief 开启硬编码录像,保存到文件
     * @param FrameWidth  视频宽
     * @param FrameHeight 视频高
     * @param VideoCodecName 视频编码器名字例如: "video/avc"
     * @param PName   保存的文件路径
     * @param EnableAcc   是否视频开启硬件加速
     * @param ErrCbk       错误回调
     * @return             0=成功
     */
    public int startARecord(int FrameWidth, int FrameHeight, String VideoCodecName,String PName,
                            boolean EnableAcc, lxHwEncoder.ErrCallback ErrCbk)
                    { return createEncoder(FrameWidth,FrameHeight,VideoCodecName,PName,EnableAcc, null,ErrCbk); }

    /**
     * @brief 开启硬编码录像
     * @param FrameWidth  视频宽
     * @param FrameHeight 视频高
     * @param VideoCodecName 视频编码器名字例如: "video/avc"
     * @param PName   保存的文件路径
     * @param EnableAcc   是否开启硬件加速
     * @param HwEncoderCbk 媒体采集回调
     * @param ErrCbk       错误回调
     * @return             0=成功, -1=已在录像, -2=创建编码器失败
     */
    public int createEncoder(int FrameWidth, int FrameHeight,
                             String VideoCodecName, String PName, boolean EnableAcc,
                             lxHwEncoder.HwEncoderCallback HwEncoderCbk, lxHwEncoder.ErrCallback ErrCbk)
    {
        // -1 means an encoder already exists, meaning a recording is running.
        if(mHwEncoder!=null)return -1;
        try {
            // If construction throws, the field is left null and -2 is returned, so a later call
            // can try again.
            mHwEncoder = new lxHwEncoder(FrameWidth,FrameHeight, VideoCodecName,PName);
        }catch (Exception e){ e.printStackTrace();mHwEncoder=null;return -2;}
        // Callbacks are attached after construction and before native rendering into the encoder
        // starts.
        mHwEncoder.mErrCbk     = ErrCbk;        // 设置回调
        mHwEncoder.Interface   = HwEncoderCbk;
        // Native draws into the encoder's input surface. Its status is only logged, and 0 is
        // returned whenever the encoder was built.
        int state = ntvStartRec(lxCntx,mHwEncoder.getInputSurface(),EnableAcc);  /// 开始录像
        Log.i("FboSurfaceCreated", "开始录像["+state+"] Path: "+PName);
        return 0;
    }

    ///  @brief  停止编码
    public void stopRecord()
    {
        // Locks on this, the same monitor used by the synchronized set methods, so content updates
        // don't interleave with teardown.
        synchronized (this)
        {
            if(mHwEncoder == null)return;
            // The encoder is destroyed and the field cleared before native recording stops. A
            // second call returns at the null check.
            mHwEncoder.destroy();
            mHwEncoder=null;
            ntvStopRec(lxCntx);
            Log.d(TAG,"停止录像!");
        }
    }
    //</editor-fold>
    ///===============================================================================================
    //<editor-fold desc="♦ 滤镜接口">
    /**
     * @brief 往视图里添加一个滤镜,构造好的 lxFilter 滤镜对象
     */
    public int addFilter(lxFilter filter) {
        // Passes the filter's own native handle, so the filter must still hold a live handle.
        return ntvAddFilter(lxCntx,filter.lxCntx);
    }
    public int delFilter(lxFilter filter) {
        return ntvDelFilter(lxCntx,filter.lxCntx);
    }
    public void cleanFilter(){
        // Unlike addFilter and delFilter, clearing is deferred through addRunnable instead of
        // being called directly.
        addRunnable(new Runnable() {
            @Override
            public void run() {
                // lxCntx is read when the runnable runs, not when it is posted. If destroy ran in
                // between, it passes 0.
                ntvCleanFilter(lxCntx);
            }
        });
    }
    //</editor-fold>
    ///===============================================================================================
    //<editor-fold desc="♦ 控件显示功能">
    /**
     * @brief 当前控件分屏显示,把一个窗口按照行列数均分
     * @param col 列。
     * @param row 行。
     */
    public void setSplitScreen(int col,int row)
    {
        ntvSetSplitScreen(lxCntx,col,row);
        // Each layout change asks for a redraw right away.
        requestRender();
    }
    /** @return 返回是否是VR 3D分屏模式 */
    public boolean getVr3d(){
        return bVr3d;
    }
    /** 切换左右分屏VR 3D 模式*/
    public void trunVr3d()
    {
        // Flips the current mode through setVr3d, so native state is updated as well.
        setVr3d(!bVr3d);
    }
    /**
     * @brief 当前控件分屏显示,左右两个窗口
     * @param vr3d 是否VR 3D 模式
     */
    public void setVr3d(boolean vr3d)
    {
        this.bVr3d = vr3d;
        // Entering VR sends mode 1 with two columns and one row. Leaving sends mode 0 with a
        // single cell, so a content mode set earlier is not restored.
        ntvSetContentMode(lxCntx, bVr3d?1:0);
        setSplitScreen(bVr3d?2:1,1);
    }

    public void setPtMove(float x,float y,float scale)
                   { ntvSetPtMove(lxCntx,x,y,scale); }
    public void setPtMoveDx(float DtX,float DtY,float DtScale)
                   { ntvSetPtMoveDx(lxCntx,DtX,DtY,DtScale); }
    public lxPt2f    getStMove()
                   { return ntvGetStMove(lxCntx); }
    public void setStMove   (float x,float y) { ntvSetStMove(lxCntx,x,y);     }
    /**
     * Used by the one-finger pan with small deltas, for example 0.1 for a 40-pixel drag.
     */
    public void setStMoveDx  (float DtX,float DtY)
                   { ntvSetStMoveDx(lxCntx,DtX,DtY); }
    public void setRoll(float Rad)
                   { ntvSetRoll(lxCntx,Rad); }

    /**
     * Read by onSetScale as the base for the next step.
     */
    public float getScale() { return ntvGetScale(lxCntx); }
    public void setScale(float Val)
                   { ntvSetScale(lxCntx,Val); }

    /**
     * Only the native limits change here. onSetScale keeps clamping with mSclMin and mSclMax.
     */
    public void setLimtScale(float SclMin,float SclMax)
                   { ntvSetLimtScale(lxCntx,SclMin,SclMax); }
    /**
     * The pivot comes from onSetScale, already normalized to the view size.
     */
    public void setScaleDx(float DtScale,float SclPtX,float SclPtY)
                   { ntvSetScaleDx(lxCntx,DtScale,SclPtX,SclPtY); }

    public void setRotate(float Angle) { ntvSetRotate(lxCntx,Angle); }
    public void setRotateDx(float Angle)
                   { ntvSetRotateDx(lxCntx,Angle);  }

    /**
     * @brief 设置当前绘制的内容显示模式
     * @param mode 控件内容显示模式
     */
    public void setContentMode(ContentMode mode)
    {
        // ScaleToFill, and any other constant, is sent as 0.
        int state = 0;
        // A switch on a null enum throws NullPointerException.
        switch (mode)
        {
            case AspectFit:  state=1;break;
            case AspectFill: state=2;break;
        }
        ntvSetContentMode(lxCntx,state); // 绘制模式,是拉伸,适应还是填充
        requestRender();
    }
    /**
     * The raw int goes to native without checks.
     */
    public void setContentMode(int mode)
    {
        ntvSetContentMode(lxCntx,mode); // 绘制模式,是拉伸,适应还是填充
        requestRender();
    }
    /**
     * @brief 设置镜像
     * @param MirrorX true=X轴镜像
     * @param MirrorY true=Y轴镜像
     */
    public void setMirror(boolean MirrorX,boolean MirrorY)
    {
        // Unlike turnMirror, this doesn't request a redraw.
        ntvSetMirror(lxCntx,MirrorX,MirrorY);
    }

    /**
     * @brief 切换镜像状态
     * @param MirrorX true=切换X轴镜像
     * @param MirrorY true=切换Y轴镜像
     */
    public void turnMirror(boolean MirrorX,boolean MirrorY)
    {
        ntvTurnMirror(lxCntx,MirrorX,MirrorY);
        requestRender();
    }

    ///===============================================================================================
    /**
     * @brief  捕获本窗口的触摸事件,缩放事件是通过 onSetScale 实现的
     * @param e 触摸事件
     * @return 可返回 true，避免父窗口接受触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Always returns true, so this view consumes every touch and parents never get it.
        int    pointerCount = e.getPointerCount();
        // Uses the first pointer's coordinates for all actions.
        newPt.set(e.getX(),e.getY());
        // getAction includes the pointer index bits, so second-finger events only match the
        // combined constants below, and events for a third finger match nothing.
        switch ( e.getAction() )
        {
            case MotionEvent.ACTION_DOWN:            ///< 手指按下事件
            {
                // Each new touch starts a fresh gesture: clears the pinch state and the move
                // count.
                oldPt.set(newPt.x,newPt.y);
                isPointer       = 0;
                OldpointerCount = 0;
                mMoveCount      = 0;
                long tms = System.currentTimeMillis();
                // Example: with the previous down at 1000 ms, a down at 1200 keeps the count (200
                // < 300), while a down at 1400 resets it (400 ≥ 300).
                if( (tms - ClickOldTms) >= 300)
                    mClickCount = 0;
                ClickOldTms     = tms;
            }break;
            case MotionEvent.ACTION_UP:              ///< 手指抬起事件
            case MotionEvent.ACTION_CANCEL:          ///< 手指离开事件
            {
                // It counts as a tap only when no pinch happened and there were at most 10 moves.
                if( OldpointerCount == 0 && mMoveCount<=10)
                {
                   // Tap one sends a delayed single-click message. If tap two's down comes within
                   // 300 ms, the count reaches 2 here, the pending single is cancelled and a
                   // double is reported.
                   if ((++mClickCount) >= 2) {
                       mHandler.removeMessages(MSG_SingleClick);
                       mClickCount = 0;
                       lgOnDoubleClick(); // 回调双击
                   }else{
                       // After 300 ms with no second tap, the handler reports one click.
                       mHandler.sendEmptyMessageDelayed(MSG_SingleClick,300);
                   }
                }
            }break;
            case MotionEvent.ACTION_MOVE:                                                 ///< 手指移动事件
            {
                // Panning only happens before any pinch in this gesture.
                if(OldpointerCount == 0) {
                    mMoveCount++;
                    // The delta is quartered and then divided by 100 below: a 40-pixel move
                    // becomes 10 and then 0.1.
                    dtPt.set( (newPt.x - oldPt.x)*0.25f,(newPt.y - oldPt.y)*0.25f );
                    oldPt.set( newPt.x, newPt.y );
                    setStMoveDx( dtPt.x/100.0f, dtPt.y/100.0f );     ///< 移动背景
                    requestRender();
                }
            }break;

            // ACTION_POINTER_UP with index 0 equals the plain constant.
            case MotionEvent.ACTION_POINTER_UP:     ///< 第一个手指离开事件
            case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):   ///< 第二个手指离开事件
                isPointer        = 0;
                // The detector sees the pointer-up so it can end the current pinch.
                scaleGestureDetector.onTouchEvent(e);
            break;
            case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT): ///< 第二个手指按下事件
                isPointer        = 1;
            break;
        }
        // Only two-finger events reach the detector after a second finger has gone down.
        if ( ( isPointer == 1 ) && ( pointerCount == 2 /**2个手指操作*/) )
        {
            OldpointerCount = 2;
            scaleGestureDetector.onTouchEvent(e);

        }
        return true;
    }

    /**
     * @brief 双击回调,设置了回调对象 GestureCbk 时调用
     */
    private void lgOnDoubleClick() {
        Log.d(TAG, "双击");
        if (mGestureCbk != null)
            mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this, 2);
    }

    /**
     * @brief 内容缩放倍数改变回调接口
     * @param scale  内容缩放倍数
     * @param scPlot 缩放支点
     * @param State  0=停止 1=开始 2=缩放中
     */
    public boolean onSetScale(float scale, lxPt2f scPlot,int State)
    {
        // The scale is applied first, then listeners get the state.
        boolean bResult  = onSetScale(scale,scPlot);
        if(mGestureCbk != null)mGestureCbk.lxEglViewScaleChangeCbk(this,State);
        return bResult;
    }

    /**
     * @brief 内容缩放倍数改变回调接口
     * @param scale  内容缩放倍数,为0则不变
     * @param scPlot 缩放支点
     */
    public boolean onSetScale(float scale, lxPt2f scPlot)
    {
        // Always true; the value is only passed through.
        boolean bResult  = true;
        // Above scale 1 the step grows with the current scale. Example: at 2.0 a step of 0.1
        // becomes 0.2, giving 2.2, which is within limits. At 5.8 the same step becomes 0.58, so
        // 6.38 is clamped to a step of 0.1 (reaching 5.9). A zero step at or below mSclMin becomes
        // mSclMin minus the current scale.
        float FixScl = getScale(); if( FixScl>=1.0f) scale *= FixScl; /** 固定缩放差 */
        float Sclnew = FixScl + scale;
        if (Sclnew <= mSclMin) scale = mSclMin - FixScl;
        else if (Sclnew >= mSclMax) scale = mSclMax - FixScl;
        // Native applies the step about the normalized pivot, then a redraw is requested.
        setScaleDx(scale, scPlot.x, scPlot.y);
        requestRender();
        return bResult;
    }

    /* 实现手势缩放 */
    class MyScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener
    {
        private MyScaleGestureDetector() {}

        public boolean onScale(ScaleGestureDetector detector) {
            // The focus point is normalized once at the start, and each step is the span change
            // divided by 300, so a span going from 300 to 360 pixels gives a step of 0.2.
            float span    = detector.getCurrentSpan()/*距离变化 */;
            float factor  = (span- OldDp)/300.0f;  OldDp = span;
            onSetScale(factor, mVSlpt,2);
            // Returning false leaves the detector's own previous span untouched. That has no
            // effect here, because steps are measured from OldDp.
            return false;
        }
        public boolean onScaleBegin(ScaleGestureDetector detector) {
             // The starting span is the baseline, so the first onScale step is measured from here.
             OldDp = detector.getCurrentSpan();
             // Example: a focus of (540,960) in a 1080x1920 view becomes (0.5,0.5).
             mVSlpt.set(detector.getFocusX()/WinSize.x,detector.getFocusY()/WinSize.y);
             // mCbk gets the focus in raw pixels, not normalized.
             if(mCbk!=null)mCbk.setView(new lxPt2f(detector.getFocusX(),detector.getFocusY()));
             // A zero step still goes through the clamp and sends state 1 to listeners.
             onSetScale(0,mVSlpt,1);
             return true;
        }
        /**
         * Ends with a zero step and state 0.
         */
        public void onScaleEnd(ScaleGestureDetector detector) { onSetScale(0,mVSlpt,0);}
        float    OldDp  = 0.0f;             ///< 历史缩放值
        final lxPt2f mVSlpt= new lxPt2f();  ///< 屏幕上的缩放点，已经归一化
    }
    //</editor-fold>

    private native long     ntvCreate               (String SigKey);///< C层初始化
    private native boolean  ntvBStMoveX             (long lxCntx);
    private native boolean  ntvBStMoveY             (long lxCntx);
    private native void     ntvDestroy              (long lxCntx);
    /**
     * The Runnable object itself goes to native, which decides when it runs.
     */
    private native void     ntvAddRunnable          (long lxCntx,Runnable mRun);
    private native void     ntvRequestRender        (long lxCntx);
    private native void     ntvSurfaceCreated       (long lxCntx,Surface surface);
    private native void     ntvSurfaceChanged       (long lxCntx,Surface surface,int width,int height);
    private native void     ntvSurfaceDestroyed     (long lxCntx);
    ///===============================================================================================
    private native int      ntvSetColor             (long lxCntx,int Color);                  ///< Color
    private native int      ntvSetBitmap            (long lxCntx,Bitmap bitmap);               ///< 图片
    private native int      ntvSetYuv420p           (long lxCntx,byte[] data,int Width,int Height);///< 视频
    /**
     * The snapshot size, type and path go to native. snapshot then requests a render.
     */
    private native void     ntvSnapshot             (long lxCntx,int w,int h,int type,String path);
    ///===============================================================================================
    private native long     ntvRecTms               (long lxCntx);
    private native int      ntvStartRec             (long lxCntx,Surface surface,boolean EnableAcc);///< 开始录像
    private native int      ntvStopRec              (long lxCntx);
    ///===============================================================================================
    private native int      ntvAddFilter            (long lxCntx,long FilterCntx); ///< 添加滤镜
    private native int      ntvDelFilter            (long lxCntx,long FilterCntx); ///< 删除滤镜
    private native void     ntvCleanFilter          (long lxCntx);                 ///< 清空滤镜链表

    private native void     ntvSetSplitScreen       (long lxCntx,int Col,int Row); ///< 当前控件分屏显示
    private native void     ntvSetContentMode       (long lxCntx,int mode);        ///< 本控件内显示模式
    private native void     ntvSetMirror            (long lxCntx,boolean MirrorX,boolean MirrorY); ///< 本控件内镜像
    private native void     ntvTurnMirror           (long lxCntx,boolean MirrorX,boolean MirrorY); ///< 本控件内镜像

    private native void     ntvSetPtMove            (long lxCntx,float x,float y,float c);
    private native void     ntvSetPtMoveDx          (long lxCntx,float DtX,float DtY,float DtC);
    private native lxPt2f   ntvGetStMove            (long lxCntx);
    private native void     ntvSetStMove            (long lxCntx,float x, float y);
    private native void     ntvSetStMoveDx          (long lxCntx,float DtX,float DtY);
    private native void     ntvSetRoll              (long lxCntx,float Rad);

    private native float    ntvGetScale             (long lxCntx);
    private native void     ntvSetScale             (long lxCntx,float Val);
    private native void     ntvSetLimtScale         (long lxCntx,float SclMin,float SclMax);
    private native void     ntvSetScaleDx           (long lxCntx,float DtScale,float SclPtX,float SclPtY);
    private native void     ntvSetRotate            (long lxCntx,float Angle);
    private native void     ntvSetRotateDx          (long lxCntx,float Angle);

    /**
     * Static, so it needs no handle and works without a view.
     */
    public native static long getTimeUs();
    ///===============================================================================================
    ///===============================================================================================
    ///===============================================================================================
    ///===============================================================================================
}
