/*
 * Runs the live camera control screen: frames from the DeviceManager singleton are drawn into an
 * lxEglView, and a background loop started in onCreate sends a control frame about every 51 ms.
 * That frame is built from lxCtrlView state and from palm or person tracking offsets. Listener
 * fields on the manager, orientation helper, rect view and EGL view are set in onResume and
 * cleared in onPause, so those callbacks arrive only while the screen is in the foreground. Photos
 * and recordings are written to storage folders after a storage permission check, and can be
 * started from the UI, device packets, SDK JSON commands or palm gestures detected on decoded
 * frames. Tracking callbacks fill a four-slot history that is averaged into handPoint, which
 * sendControlFrame turns into stick values.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lcfld.hawkeye.R;
import com.lgProLib.lxDrawView;
import com.lgProLib.lxGesture;
import com.briviLio.lxEglView;
import com.briviLio.lxPro;
import com.briviLio.midea.lxHwEncoder;
import com.renberio.camtechfpv.lxCtrlView.lxBasicView;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxRectView;
import com.renberio.camtechfpv.myview.lx2bSlider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.CommandBuilder;
import unnamed.DeviceManager;
import unnamed.FileUtil;
import unnamed.LocaleUtil;
import unnamed.LogUtil;
import unnamed.OrientationHelper;
import unnamed.PalmTracker;
import unnamed.TimeFormats;
import unnamed.UiUtil;
import unnamed.UpgradePackage;

/**
 * Acts as the callback target for the control view, rect view, slider, EGL view, encoder and the
 * DeviceManager listeners, so most device and UI events arrive as methods here.
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class NewControlActivity extends Activity implements lxEglView.GestureCbk, lxHwEncoder.ErrCallback,
        lxCtrlView.lxCtrlViewCallback, lxRectView.lxRectViewCallback, lx2bSlider.Callback, DeviceManager.StateListener,
        DeviceManager.UpgradeListener, DeviceManager.FrameListener, DeviceManager.DataListener,
        OrientationHelper.Listener {
    private static final String TAG = "NewControlActivity";
    // Minimum gap between control frames sent by the background loop; since the loop sleeps 1 ms
    // per pass and tests with a strict greater-than, frames go out about every 51 ms.
    private static final int HAND_REFRESH_MS = 50;
    // Tracking boxes arrive as 0..1 frame fractions; subtracting this centre turns a box centre
    // into an offset from the middle of the image, e.g. a centre x of 0.7 gives 0.2.
    private static final float TRACK_BIAS_X = 0.5f;
    private static final float TRACK_BIAS_Y = 0.5f;

    // Folder names passed to FileUtil.getStorageDir, one for photos and one for recordings.
    private static final String     FOLDER_CAM_PIC= "LiveCamCam PIC";
    private static final String     FOLDER_CAM_REC= "LiveCamCam REC";

    // Message code that messageHandler treats as the signal to allow the next gesture detection.
    private final int refreshMsgWhat=200;
    // Keeps the onCreate background loop alive; volatile because onDestroy clears it on the UI
    // thread while the loop reads it on its own thread.
    private volatile boolean running=false;

    private TextView timeButton;
    private TextView debugTexts;
    private TextView debugText;
    private TextView testButton;
    private FrameLayout ctrlContainer=null;
    private FrameLayout qrTestView;
    private EditText qrQ1Edit,qrQ2Edit,qrTh1Edit,qrTh2Edit;
    private Button qrOkButton;

    private  lxCtrlView controlView;


    private lxEglView eglView;
    private lx2bSlider vlcSlider;
    private lxRectView rectView;
    private lxGesture gesture = null;
    private lxDrawView drawView = null;
    private String recordPath = "";
    // Set to false here, so bindViews hides the slider, both debug texts and the test and time
    // buttons.
    private boolean debugEnabled = false;


    // Shared singleton; this activity registers itself as its listener only between onResume and
    // onPause.
    private DeviceManager controller = DeviceManager.getInstance();
    // Reused for each control frame; sendControlFrame overwrites all the inputs it sets before
    // building.
    private CommandBuilder commandBuilder = new CommandBuilder();
    private OrientationHelper orientationHelper;
    private TextView devBusyText;

    // Set from checkOrRequestPermission results and, for request codes 1 (storage) and 2
    // (location), from onRequestPermissionsResult.
    private boolean storageGranted = false;

    private boolean locationGranted = false;

    // Last display rotation seen by the orientation listener, so only real rotation changes are
    // handled.
    private int lastRotation=0;
    private OrientationEventListener orientationListener=null;
    /**
     * 申请权限
     * @param permission 请求权限的
     * @param requestCode 请求码，用于区分是哪个申请
     * @param request 是否马上开始请求
     * @return 有没有权限
     */
    public boolean checkOrRequestPermission(String permission
            , int requestCode, boolean request) {
        // When permission is missing and request is true, the system dialog is shown
        // asynchronously, so this call still returns false and the outcome arrives later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if(request) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single granted entry is enough to mark the request code as granted; an all-denied
        // result leaves the flags as they were.
        boolean bGrant=false;
        for(int i=0;i<permissions.length;i++){
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                bGrant=true;
                break;
            }
        }
        if(bGrant) {
            // Code 1 is the storage request made by takePhoto and startRecording; code 2 is the
            // location check in onResume.
            if(requestCode==1){
                storageGranted=true;
            }
            else if(requestCode==2){
                locationGranted=true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes come from display metrics, so they are recomputed after each configuration change
        // this activity handles itself.
        layoutViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private Bitmap loadStartBitmap() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.startimg);
    }


    //屏幕常亮
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the live view is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The locale is applied before setContentView, so the inflated layout picks up its
        // strings.
        LocaleUtil.apply(this);
        setContentView(R.layout.activity_control);
        // Must be loaded before bindViews, which draws it into the EGL view and takes its size as
        // the first frame size.
        startBitmap=loadStartBitmap();
        // The sensor fires often; the callback compares the display rotation, not the sensor
        // angle, and acts only when that rotation value changes.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {
                WindowManager windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
                int rotation=windowManager.getDefaultDisplay().getRotation();
                if(lastRotation==rotation){
                    return;
                }

                // Stored before the landscape filter, so passing through portrait and back to the
                // same landscape side reports it again.
                lastRotation=rotation;
                // Only rotations 1 and 3, the two landscape rotations, are reported; rotation 3 is
                // passed as true.
                if(rotation!=1&&rotation!=3){
                    return;
                }

                onLandscapeChanged(rotation==3);
            }
        };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // Views must be bound before layoutViews sizes them and before the control view is used
        // below.
        bindViews();
        layoutViews();

        orientationHelper=new OrientationHelper(this);
        gesture = new lxGesture(this);
        // Device state is restored before the control view is told whether control is ready.
        controller.restoreState(savedInstanceState);
        this.controlView.setDeviceReady(this.controller.isControlReady());
        this.resetCountdown();

        // Running before the thread starts, so an onDestroy that comes first is not lost.
        running=true;
        // The loop thread is independent of the lifecycle callbacks; it ends only when running is
        // cleared or when it is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] sForm={"断开","连接中","已经连接","校验中","校验错误","校验成功","未定义"};
                long idleTick=0;
                long l_recTime=0;
                long l_sendTime=0;
                // One loop runs three timers off a 1 ms sleep: the follow-start timeout, the
                // recording time label and the control-frame sender.
                while (running) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Interruption ends the loop just as clearing running does.
                        break;
                    }
                    final long now = System.currentTimeMillis();
                    // idleTick holds the last moment the state was not 1, so this measures how
                    // long a follow request has waited; after 1500 ms it is dropped back to idle
                    // and a toast is posted.
                    if (followState == 1) {
                        if (now - idleTick > 1500) {
                            followState = 0;
                            followActive = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtil.showToast(NewControlActivity.this,getString( R.string.lossFollowTimeOut));
                                }
                            });
                        }
                    } else {
                        idleTick = now;
                    }

                    // 录像状态 2: 录像中
                    if (eglView != null && eglView.getRecState() == 2) {
                        // While recording (state 2), the time label is refreshed about three times
                        // a second; the update is posted because views belong to the main thread.
                        if (now-l_recTime>330) {
                            l_recTime=now;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String szTime = formatRecTime(eglView.getRecTimeMs());
                                    controlView.setRecordText(szTime);
                                }
                            });
                        }
                    } else {
                        // Keeping the stamp current while idle makes the first label update come
                        // about 330 ms after recording starts.
                        l_recTime=now;
                    }

                    // sendControlFrame runs on this background thread, not the UI thread.
                    if (now-l_sendTime>HAND_REFRESH_MS) {

                        l_sendTime=now;
                        sendControlFrame();
                    }
                }

            }
        }
        ).start();
    }

    protected void onLandscapeChanged(boolean bLand) {
        // Only logs; the argument is true for display rotation 3.
        LogUtil.info(TAG,"横屏[%d]",bLand?1:0);
    }

    private void bindViews() {
        this.ctrlContainer = findViewById(R.id.ctrlView);

        drawView = findViewById(R.id.ActMainlxDrawView);
        drawView.setVisibility(View.GONE);
        eglView = this.findViewById(R.id.sView);

        rectView =  findViewById(R.id.track_RectView);
        rectView.setVisibility(View.GONE);

        // The control view is created in code and placed in the ctrlView container; layoutViews
        // later sizes it to the full screen.
        controlView = new lxCtrlView( this);
        controlView.setCallback( this);
        ctrlContainer.addView( controlView);

        vlcSlider = findViewById(R.id.VLCSldier);
        vlcSlider.callback =  this;

        debugTexts= findViewById(R.id.debugtexts);
        debugText= findViewById(R.id.debugtext);
        testButton= findViewById(R.id.testBtn);
        timeButton= findViewById(R.id.timeBtn);
        devBusyText= findViewById(R.id.devBusyTextV);

        debugTexts.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The slider range is 0..120, starting at 0; its changes only reach
        // onlx2bSliderValueChange, which logs them.
        vlcSlider.setRange(0,120);
        vlcSlider.setValue(0);
        vlcSlider.setTitleShow(true);

        if(!debugEnabled){
            vlcSlider.setVisibility(View.GONE);
            debugTexts.setVisibility(View.GONE);
            debugText.setVisibility(View.GONE);
            testButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            debugTexts.setText("");
        }

        //二维码测试
        qrTestView=findViewById(R.id.setQRtestView);
        qrQ1Edit=findViewById(R.id.setQRtestQ1);
        qrQ2Edit=findViewById(R.id.setQRtestQ2);
        qrTh1Edit=findViewById(R.id.setQRtestTh1);
        qrTh2Edit=findViewById(R.id.setQRtestTh2);
        qrOkButton=findViewById(R.id.setQRtestOk);
        qrTestView.setVisibility(View.GONE);
        // The OK button sends the four QR fields to the device manager; empty or unparsable fields
        // are sent as 0 through parseIntText.
        qrOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: "+qrQ1Edit.getText()+" "+qrQ2Edit.getText()
                        +" "+qrTh1Edit.getText()+" "+qrTh2Edit.getText());
                controller.setQrParams(parseIntText(qrQ1Edit),parseIntText(qrQ2Edit)
                        ,parseIntText(qrTh1Edit),parseIntText(qrTh2Edit));
            }
        });

        // 尝试设置默认图片
        eglView.set(startBitmap);
        eglView.setRotate(0.f);
        frameSize.set(startBitmap.getWidth(),startBitmap.getHeight());
    }

    // Returns 0 for a null view, for empty text, or for text that is not a plain int, e.g. "12a"
    // or "99999999999", which overflows.
    private int parseIntText(EditText view){
        if(view==null){
            return 0;
        }

        String s=view.getText().toString();
        if(TextUtils.isEmpty(s)){
            return 0;
        }

        try {
            return Integer.parseInt(s);
        }catch (Exception e){

        }

        return 0;
    }

    private void layoutViews() {
        DisplayMetrics m=getResources().getDisplayMetrics();
        // Width is the longer side and height the shorter, whatever the current orientation, so
        // the layout is always computed as landscape.
        MyApplication.screenWidth = Math.max(m.widthPixels,m.heightPixels);
        MyApplication.screenHeight = Math.min(m.widthPixels,m.heightPixels);
        // Design sizes are scaled by screenWidth / baseWidth; e.g. with a 2400 px long side and a
        // baseWidth of 1200, the 240-unit slider becomes 480 px wide.
        int slwidth=(int)(MyApplication.screenWidth*(240.0/MyApplication.baseWidth));
        int slHeight=(int)(MyApplication.screenHeight*(0.08));
        int sldPad=(int)(MyApplication.screenHeight*(0.1*0.2f));
        float centerTwoBtnFull=MyApplication.screenWidth*(448.f/MyApplication.baseWidth);
        float twoBtnSize=MyApplication.screenWidth*(72.f/MyApplication.baseWidth);

        UiUtil.setFrame(0,0,MyApplication.screenWidth,MyApplication.screenHeight,controlView);

        // The slider's x centres it in the left half of the screen: (W/2 - width) / 2.
        UiUtil.setFrame((MyApplication.screenWidth/2-slwidth)/2, (94.0/MyApplication.baseHeight)*MyApplication.screenHeight
                , slwidth, slHeight, vlcSlider);

        UiUtil.setFrame(0, MyApplication.screenHeight*0.45f, MyApplication.screenWidth, MyApplication.screenHeight*0.3, debugTexts);
        UiUtil.setFrame(0, MyApplication.screenHeight*0.75f, MyApplication.screenWidth, MyApplication.screenHeight*0.1, debugText);

        // The test and time buttons sit on either side of centerTwoBtnFull, leaving a 10 px gap
        // between them; their top is one button size plus 10 px below the slider's top.
        UiUtil.setFrame(centerTwoBtnFull-twoBtnSize/2-5, (94.0/MyApplication.baseHeight)*MyApplication.screenHeight+twoBtnSize+10, twoBtnSize, twoBtnSize, testButton);
        UiUtil.setFrame(centerTwoBtnFull+twoBtnSize/2+5, (94.0/MyApplication.baseHeight)*MyApplication.screenHeight+twoBtnSize+10, twoBtnSize, twoBtnSize, timeButton);
        // Text sizes are raw pixels taken as fractions of the short screen side, e.g. 3% of 1080
        // px is 32.4 px.
        debugTexts.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(MyApplication.screenHeight*0.03));
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(MyApplication.screenHeight*0.03));
        testButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(MyApplication.screenHeight*0.05));
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(MyApplication.screenHeight*0.035));

        devBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(MyApplication.screenHeight*0.035));
        devBusyText.setPadding(sldPad*2,sldPad,sldPad*2,sldPad);
        UiUtil.setViewMargins(Integer.MIN_VALUE,0,0,MyApplication.screenHeight * 0.1f / 2,devBusyText);

        //二维码测试
        UiUtil.setFrame(15,(MyApplication.screenHeight-100*3.5f)/2,100,100*3.5f,qrTestView);
        int swTmp=100;
        int shTmp=70;
        UiUtil.setFrame(0,0,swTmp,shTmp,qrQ1Edit);
        qrQ1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(shTmp*0.35));
        UiUtil.setFrame(0,70,swTmp,shTmp,qrQ2Edit);
        qrQ2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(shTmp*0.35));
        UiUtil.setFrame(0,140,swTmp,shTmp,qrTh1Edit);
        qrTh1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(shTmp*0.35));
        UiUtil.setFrame(0,210,swTmp,shTmp,qrTh2Edit);
        qrTh2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(shTmp*0.35));
        UiUtil.setFrame(0,280,swTmp,shTmp,qrOkButton);
        qrOkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(shTmp*0.35));
    }


    private void takePhoto(){
        // Requests storage with code 1; if the dialog has to be shown, this photo is skipped and
        // the grant only helps a later attempt.
        storageGranted=checkOrRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,1,true);
        if(!storageGranted){
            return;
        }

        if(!controller.isConnected()) {
            UiUtil.showToast(this, getString(R.string.plsConnect));
            return;
        }

        // The file is named with the formatted timestamp plus .jpg, inside the photo folder, which
        // is created if needed.
        final String filePath = FileUtil.getStorageDir(this, FOLDER_CAM_PIC);
        FileUtil.ensureDir(filePath);

        Date date = new Date();
        String dateStamp = TimeFormats.fileTimeFormat.format(date);
        String filename = dateStamp + ".jpg";
        String fullPath = new File(filePath,filename).getAbsolutePath();
        // The snapshot size defaults to 1920 x 1080 and is raised to 3840 x 2160 when the device
        // model name starts with one specific prefix.
        Point resolution =new Point(1920,1080);
        if(isModelPrefix("leggero_")){
            resolution.set(3840,2160);
        }
        eglView.snapshot(resolution.x, resolution.y,1, fullPath);
        controller.sendCameraEvent(1);
        MyApplication.playSound(1, 0);
        Toast.makeText(this,getString(R.string.snapshot), Toast.LENGTH_SHORT).show();
        Log.d(TAG, "takePhoto: "+resolution.toString());
    }

    // Case-insensitive prefix test on the model name from UiUtil; an empty prefix or an empty
    // model name returns false instead of matching.
    private  boolean isModelPrefix(String prefix){
        if(TextUtils.isEmpty(prefix)){
            return false;
        }
        String model= UiUtil.getModelName(this);
        if(TextUtils.isEmpty(model)){
            return false;
        }

        model=model.toLowerCase();
        prefix=prefix.toLowerCase();
        return model.startsWith(prefix);
    }

    /**
     * @return 返回 bSuccess 是否开始录像
     */
    private boolean startRecording(){
        storageGranted=checkOrRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,1,true);
        if(!storageGranted){
            return false;
        }

        // 录像状态 0: 未录像
        if(!controller.isConnected() || eglView.getRecState() != 0){
            // The connect message is shown both when disconnected and when the encoder state is
            // not 0, i.e. a recording is already under way.
            UiUtil.showToast(this, getString(R.string.plsConnect));
            return false;
        }

        Point size = new Point(1920,1080);
        final String filePath = FileUtil.getStorageDir(this, FOLDER_CAM_REC);
        FileUtil.ensureDir(filePath);
        final Date date = new Date();
        final String fileText = TimeFormats.fileTimeFormat.format(date);
        // recordPath is kept for stopRecording, which uses it for the media scan and then clears
        // it.
        recordPath = new File(filePath,fileText+".mp4").getAbsolutePath();

        // The manager is told recording has begun before the encoder starts, and is told false
        // again if both sizes fail.
        controller.setRecording(true);
        // A result of -2 from startARecord triggers one retry at 1280 x 720, and a second -2
        // aborts; any other result is treated as success.
        int res = eglView.startARecord(size.x,size.y, null, recordPath, false, this);
        if(res==-2){
            res = eglView.startARecord(1280,720, null, recordPath, false, this);
            if(res==-2){
                controller.setRecording(false);
                Toast.makeText(this,"Error!", Toast.LENGTH_SHORT).show();
                return false;
            }else{
                size.x = 1280;
                size.y = 720;
            }
        }

        // A still is saved beside the video, with .pic appended to its full path, at the size
        // actually used for recording.
        eglView.snapshot(size.x,size.y,1, recordPath+".pic");
        MyApplication.playSound(4, 0);
        Log.d(TAG, "开始录像 ["+size.x+"x"+size.y+"]:"+ recordPath);

        return true;
    }

    /**
     * 停止录像
     */
    private void stopRecording(){
        // Does nothing when the encoder state is 0, so a stop without a start, or a second stop,
        // has no effect.
        if(eglView.getRecState() != 0) {
            controller.setRecording(false);
            eglView.stopRecord();
            // 通知系统更新文件
            if (!TextUtils.isEmpty(recordPath)) {
                //播放录像结束提示音
                MyApplication.playSound(5, 0);

                if(Build.VERSION.SDK_INT>=29){
                    Log.i(TAG,"录像 path:[>=29 "+FileUtil.getDisplayPath(this,new File(recordPath))+"] " + recordPath);
                }else{
                    try{
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                                ,Uri.parse("file://" + recordPath)));
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    Log.d(TAG,"录像 path:[<29] " + recordPath);
                }
            }
            // Cleared so a later stop cannot scan the same file again; TextUtils.isEmpty accepts
            // null on the next check.
            recordPath = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // connect() is called on each resume; the activity then registers itself for state,
        // upgrade, data, frame, orientation, rect and gesture callbacks, all of which onPause
        // removes.
        controller.connect();
        controller.stateListener=this;
        controller.upgradeListener=this;
        controller.dataListener=this;
        controller.frameListener=this;
        orientationHelper.listener=this;
        rectView.callback =this;
        eglView.mGestureCbk =this;

        // With a live connection the session is started and the busy state cleared; without one,
        // the start image is reloaded and drawn again, so no old frame stays on screen.
        if(this.controller.isConnected()) {
            this.controller.startSession();
            this.controlView.setBusy(false);
        }
        if (!this.controller.isConnected() && this.eglView != null) {
            this.startBitmap=loadStartBitmap();
            this.eglView.set(this.startBitmap);
            this.frameSize.set(startBitmap.getWidth(), startBitmap.getHeight());
            this.eglView.setRotate(0);
            this.eglView.requestRender();
        }
        Log.d("AAA  NewControlActivity", "onResume: "+this.controller.isConnected()+" "+this.controller.getStatus());

        // Location is only checked here (request is false), so no dialog appears on resume.
        locationGranted=checkOrRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,2,false);
        this.setDeviceFlag(this.controller.isLinked()&&this.controller.isControlReady());

        // The switch-camera button state is passed as applyMirror's small-frame flag, and the
        // mirror button state drives both axes.
        boolean bSwCam= this.controlView.getSwCamBtnState();
        boolean bMirror = this.controlView.getMirrorBtnState();
        applyMirror(bSwCam,bMirror,bMirror);

        Log.d(TAG, "initView: bmirror：" + bMirror);
    }


    @Override
    protected void onPause() {
        this.controlView.setOnoffBtnState(this.controlView.getOnoffBtnState());
        // After release, the listener fields are cleared so manager, orientation, rect and gesture
        // callbacks stop reaching the paused activity.
        this.controller.release();
        this.controller.stateListener = null;
        this.controller.upgradeListener = null;
        this.controller.dataListener = null;
        this.orientationHelper.listener=null;
        this.controller.frameListener = null;
        this.rectView.callback = null;
        this.eglView.mGestureCbk =null;

        // The record button is set off, the manager told recording stopped and the session ended
        // before the super call.
        this.controlView.setRecordBtnState(false);
        this.controller.setRecording(false);
        this.controller.stopSession();
        super.onPause();
        Log.d("AAA  NewControlActivity", "onPause: ");
    }

    @Override
    protected void onDestroy() {
        // Clearing running lets the background loop exit at its next check.
        this.controlView.release();
        orientationListener.disable();
        running=false;
        super.onDestroy();
        Log.d("AAA  NewControlActivity", "onDestroy: ");
    }


    private boolean setFlagIfConnected(boolean bFlag){
        // The flag is sent only when the manager is both connected and linked; the boolean result
        // goes back to the control view through onFlagToggle.
        if(this.controller.isConnected()&&this.controller.isLinked()) {
            this.controller.setFlag(bFlag);
            return true;
        }

        return false;
    }

    private void setDeviceFlag(boolean bFlag){
        // Switches the control view to its Fld view type, reloads the start bitmap and refreshes
        // the ready indicator from the manager.
        this.controlView.setViewType(lxCtrlView.ViewType.elxCtrlViewTypeFld);
        this.startBitmap=this.loadStartBitmap();

        this.controlView.setDeviceReady(this.controller.isControlReady());
    }

    public void onControlClick(View v) {
        int id = v.getId();
        // testStopped starts true, so the first test click starts a session; each further click
        // switches between stop and start.
        if (id == R.id.testBtn) {
            testStopped = !testStopped;
            if (testStopped) {
                controller.stopSession();
            } else {
                controller.startSession();
                this.controlView.setBusy(false);
            }
        }
    }

    private void refreshMirror(boolean bState){
        if (this.eglView != null) {
            // Frames whose shorter side is under 320 px count as small, e.g. 240 x 320 gives true
            // and 640 x 480 gives false.
            boolean bHd = Math.min(frameSize.x, frameSize.y) < 320;
            // The control view decides the mirror state from the small-frame flag, and that state
            // is applied to both axes.
            boolean bMirror = this.controlView.updateMirror( bHd);
            Log.i(TAG, "setMirrorBtnState: " + bState + "  " + bMirror+"  "+bHd);
            applyMirror(bHd, bMirror, bMirror);

            this.eglView.requestRender();
        }
    }

    private void applyMirror(boolean bHd, boolean bUiX, boolean bUiY){
        // Three cases: for one model prefix the UI state is inverted directly; for a connected,
        // flagged device the device's own mirror bits are combined with the UI state; otherwise
        // the UI state is used as it is.
        if(isModelPrefix("ghosteye_1080P_")){
            if(this.eglView!=null) {
                this.eglView.setMirror(!bUiX, !bUiY);
            }
        }else if(this.controller.isConnected()&&this.controller.isFlagged()){
            // mirrorFlags receives the negated small-frame flag.
            int flags = this.controller.mirrorFlags(!bHd);
            // bit 0: 水平翻转, bit 1: 垂直翻转
            boolean bDevMX = (flags & 1) != 0;
            boolean bDevMY = (flags & 2) != 0;

            if(this.eglView!=null) {
                // Each axis is an XOR: UI mirroring on flips the device's bit and off keeps it,
                // e.g. bit 0 set with UI X on gives X not mirrored.
                this.eglView.setMirror(bUiX?!bDevMX:bDevMX
                        , bUiY?!bDevMY:bDevMY);
            }
        }else{
            if(this.eglView!=null) {
                this.eglView.setMirror(bUiX, bUiY);
            }
        }
    }

    private void setLandscapeOrientation(boolean bLand){
        // When landscape is requested, orientation is locked to the side now shown (rotation 3
        // gives reverse landscape, anything else normal landscape); otherwise USER_LANDSCAPE lets
        // the sensor pick either landscape side.
        orientationHelper.setLandscape(bLand);
        if (bLand) {
            WindowManager windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
            int rotation=windowManager.getDefaultDisplay().getRotation();
            if(rotation == 1){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else if (rotation == 3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    // Formats as MM:SS using total minutes, not wrapped at an hour: 3725000 ms gives 62:05 and
    // 9000 ms gives 00:09. Hours and milliseconds appear only in the log.
    public static String formatRecTime(long msTime)
    {
        long s=msTime/1000,ms=msTime%1000;
        long se=s%60,mi=msTime/60000,h=msTime/(1000*60*60);
        String szTime=(mi<10?"0":"")+mi;
        szTime+=":";
        szTime+=(se<10?"0":"")+se;
        Log.i("sssss","h:M:s:ms = "+h+":"+mi+":"+se+":"+ms+"   msTime:"+msTime);
        return szTime;
    }

    /**
     * 录像错误
     */
    @Override
    public void lxHwEncoderErrorCbk(lxHwEncoder lxHwEncoder) {
        // Encoder errors are only logged here.
        Log.d(TAG, "lxHwEncoderErrorCbk: ");
    }

    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int state) {
        // Pinch scale changes in the EGL view are passed to the control view;
        // lxCtrlViewSclChangeCbk carries zoom the other way.
        Log.d(TAG, "lxEglViewScaleChangeCbk: "+view.getScale());
        this.controlView.updateScale(view.getScale(),state);
    }

    // Number of fixed idle frames still to send while the on/off switch is off; reset to 10 in
    // onCreate and when an upgrade ends.
    private int countdown = 10;
    // Allows the one follow-up frame after the countdown; set again whenever the countdown runs or
    // control is on.
    private boolean commandArmed = true;

    private void resetCountdown() {
        this.countdown = 10;
    }

    private PointF anchorPoint = null;
    // Size of the last shown frame in display orientation, read by refreshMirror; starts at 640 x
    // 480 until the start image replaces it.
    private final PointF frameSize = new PointF(640, 480);
    // lastBitmap keeps a reference to the last decoded frame.
    private Bitmap startBitmap, lastBitmap = null;
    // Gate for rect clicks; only while it is true can a click start a follow request.
    private boolean rectClickEnabled = false;
    boolean testStopped = true;

    private int followState = 0;// 0: 空闲  1: 等待跟随开始  2: 跟随中
    // True while person-follow events (301) are arriving and cleared on loss, failure or the start
    // timeout; while true, follow offsets replace some slider values.
    private boolean followActive = false;
    // Hysteresis latch for vertical follow: set beyond 0.09 or below -0.06, cleared inside ±0.06.
    private boolean elevYLatched = false;
    // Time of the last 301 event; follow offsets are used only within 200 ms of it.
    private long followEventTime = 0;

    // handPoint is the averaged offset of the tracked box centre from the image centre, x right
    // and y up, in frame fractions; handPointValid and handPointTime gate its use for palm
    // control.
    private boolean handPointValid = false;
    private final PointF handPoint = new PointF(0, 0);
    // Ring of the last four box-centre offsets; slots holding (0, 0) are skipped when averaging.
    private final PointF[] handHistory = {new PointF(), new PointF(), new PointF(), new PointF()};
    private int handHistoryIndex = 0;
    private long handPointTime = 0;

    // Last recording flag seen in an SDK command; starts at -1 so the first one is applied.
    private int lastRecJson = -1;
    class PollingThread extends Thread {
        public boolean running = false;

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    break;
                }
                final long now = System.currentTimeMillis();
            }
        }
    }

    // Builds and sends one control frame per call from the background loop; nothing is sent unless
    // the manager is connected and in mode 1.
    private void sendControlFrame() {
        if (!this.controller.isConnected()) {
            return;
        }
        if (this.controller.getMode() != 1) {
            return;
        }
        // With the on/off switch off, a fixed frame is sent on ten calls in a row, then a second
        // fixed frame once the manager is linked; later calls send nothing until the countdown is
        // reset or control goes on.
        if (!this.controlView.getOnoffBtnState()) {
            if (this.countdown > 0) {
                this.countdown--;
                this.controller.sendBytes(new byte[]{102, -128, -128, -128, -128, 64, 64, -103});
                this.commandArmed = true;
            } else if (this.controller.isLinked() && this.commandArmed) {
                this.commandArmed = false;
                this.controller.sendBytes(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            }
            return;
        }
        commandArmed = true;
        long now = System.currentTimeMillis();
        boolean handFlow = this.controlView.getHandFlowState();
        float handAlt = 0.5f;
        float handAzi = 0.5f;
        float followAlt = 0.5f;
        // Palm tracking wins over follow when a palm point arrived in the last 200 ms; all values
        // default to the 0.5 centre.
        if (this.handPointValid && now - this.handPointTime < 200) {
            float cx = 0.5f;
            float cy = 0.5f;
            // Dead zones of ±0.035 on y and ±0.03 on x shift the centre only by the excess, and
            // the axes cross: vertical offset drives handAlt and horizontal drives handAzi. E.g. y
            // 0.135 gives 0.6, and x 0.02 stays 0.5.
            cx += handPoint.y > 0.035f ? handPoint.y - 0.035f : (handPoint.y < -0.035f ? handPoint.y + 0.035f : 0);
            cy += handPoint.x > 0.03f ? handPoint.x - 0.03f : (handPoint.x < -0.03f ? handPoint.x + 0.03f : 0);
            // Clamped to 0.25..0.7 for altitude and 0.38..0.62 for azimuth.
            if (cx > 0.7f) {
                cx = 0.7f;
            } else if (cx < 0.25f) {
                cx = 0.25f;
            }
            if (cy > 0.62f) {
                cy = 0.62f;
            } else if (cy < 0.38f) {
                cy = 0.38f;
            }
            handAlt = cx;
            handAzi = cy;
        } else if (this.followActive && now - this.followEventTime < 200) {
            float y = 0.5f;

            // The vertical excess beyond ±0.06 counts only while latched, so after a large move a
            // small offset keeps acting until it falls back inside ±0.06; e.g. a latched 0.08
            // gives 0.52, an unlatched 0.08 gives 0.5.
            if (handPoint.y > 0.09f || handPoint.y < -0.06f) {
                elevYLatched = true;
            }
            if (handPoint.y <= 0.06f && handPoint.y >= -0.06f) {
                elevYLatched = false;
            }

            float h = handPoint.y > 0.06f ? (handPoint.y - 0.06f) : (handPoint.y < -0.06f ? (handPoint.y + 0.06f) : 0.0f);
            h = (elevYLatched ? h : 0);
            y += h;

            Log.i(TAG, String.format(Locale.ENGLISH, "y:%6.3f  min:%6.3f  max:%6.3f  elev:%5.3f rudd:%6.3f  sl:%6.3f   %d    whpc:%4.2f:%4.2f", handPoint.y, 0.12f, 0.18f, y, 0.28f, 0.2f,elevYLatched?1:0, 0.09f, 0.12f
            ));
            // Follow altitude is clamped to 0.22..0.78.
            if(y>0.78f){
                y = 0.78f;
            }else if(y<0.22f){
                y = 0.22f;
            }
            followAlt = y;

            // Horizontal follow uses a ±0.045 dead zone and a 0.3..0.7 clamp, e.g. x 0.145 gives
            // 0.6.
            float x = 0.5f;
            float xB = 0.045f;
            if (handPoint.x > xB) {
                x += handPoint.x - xB;
            } else if (handPoint.x < -xB) {
                x += handPoint.x + xB;
            }

            if (x > 0.7f) {
                x = 0.7f;
            } else if (x < 0.3f) {
                x = 0.3f;
            }

            handAzi = x;
        }
        CommandBuilder builder = this.commandBuilder;
        // trSliderY takes handAlt in hand-flow mode; trSliderX takes handAzi in hand-flow or
        // follow mode; eaSliderY takes followAlt while following; speed is forced to 0 in either
        // mode. Path offsets are added to the ea sliders.
        builder.trSliderY = !handFlow ? this.controlView.getTrSliderYpercent() : handAlt;
        builder.trSliderX = !handFlow && !this.followActive ? this.controlView.getTrSliderXpercent() : handAzi;
        builder.eaSliderX = this.controlView.getEaSliderXpercent() + this.controlView.getPathPercentX();
        builder.eaSliderY = (!this.followActive ? (this.controlView.getEaSliderYpercent() + this.controlView.getPathPercentY()) : followAlt);
        builder.tTuningV = this.controlView.getTTuningVpercent();
        builder.rTuningV = this.controlView.getRTuningVpercent();
        builder.aTuningV = this.controlView.getATuningVpercent();
        builder.eTuningV = this.controlView.getETuningVpercent();
        builder.upBtn = this.controlView.getUpBtnState();
        builder.downBtn = this.controlView.getDownBtnState();
        builder.stopBtn = this.controlView.getStopBtnState();
        builder.rollBtn = this.controlView.getRollBtnState();
        builder.backBtn = this.controlView.getBackBtnState();
        builder.headlessBtn = this.controlView.getHeadlessBtnState();
        builder.gyoCheckBtn = this.controlView.getGyoCheckBtnState();
        builder.hlBtn = this.controlView.getHlBtnState();
        builder.speedBtn = (!handFlow && !this.followActive ? this.controlView.getSpeedBtnState() : 0);
        builder.handFlow = handFlow;
        builder.following = this.followActive;
        // Readiness picks buildActive or buildIdle and is also passed to the roll patch.
        int controlReady = this.controller.isLinked() && this.controller.isControlReady() ? 1 : 0;
        byte[] frame = controlReady != 0 ? builder.buildActive() : builder.buildIdle();
        // Roll flag ±1 patches the X roll and ±2 the Y roll, with 0xff for positive and 0 for
        // negative; any other value leaves the frame as built.
        switch (this.controlView.getXyRollFlag()) {
            case 1:
                builder.applyRollX(frame, (byte) 0xff, controlReady);
                break;
            case 2:
                builder.applyRollY(frame, (byte) 0xff, controlReady);
                break;
            case -1:
                builder.applyRollX(frame, (byte) 0, controlReady);
                break;
            case -2:
                builder.applyRollY(frame, (byte) 0, controlReady);
                break;
        }
        this.controller.sendBytes(frame);
    }

    @Override
    public void onDeviceState(DeviceManager.DeviceState state) {
        if (this.controlView == null) {
            return;
        }
        setDeviceFlag(this.controller.isLinked() && this.controller.isControlReady());
    }

    @Override
    public void onUpgradeEvent(UpgradePackage upgrade, UpgradePackage.Event event) {
        if (upgrade == null) {
            return;
        }
        // End event: the package is reset, the busy state and text are cleared, and the off-state
        // countdown restarts, so idle frames are sent again.
        if (event == UpgradePackage.Event.Ed) {
            upgrade.reset();
            this.controlView.setBusy(false);
            resetCountdown();
            devBusyText.setVisibility(View.GONE);
        }else if(event == UpgradePackage.Event.Dis){
            if(this.controlView != null){
                this.controlView.setRecordBtnState(false);
            }
        }
    }

    // Handles each incoming frame; the display size worked out here is stored in frameSize at the
    // end.
    @Override
    public void onFrame(UpgradePackage upgrade, lxPro.lgFrameInFo frameInfo) {
        if (upgrade == null || frameInfo == null) {
            return;
        }

        int frameWidth = frameInfo.W;
        int frameHeight = frameInfo.H;
        // 帧类型 1: 图片数据, 2: 原始帧数据
        if (frameInfo.FrameType == 1) {
            // Type 1 frames are compressed images decoded by BitmapFactory; a frame that fails to
            // decode is dropped before anything changes.
            Bitmap bitmap = BitmapFactory.decodeByteArray(frameInfo.FrameBuf, 0, frameInfo.FrameBuf.length);
            if (bitmap == null) {
                return;
            }
            if (this.eglView != null) {
                this.lastBitmap = bitmap;

                frameWidth = lastBitmap.getWidth();
                frameHeight = lastBitmap.getHeight();

                // Small frames (shorter side under 320 px) from a package that reports rotation
                // are drawn turned by -90 degrees, with width and height swapped so frameSize
                // matches the drawing; e.g. 320 x 240 becomes 240 x 320.
                boolean bHd = Math.min(frameHeight, frameWidth) < 320;
                boolean b90 = upgrade.isRotated();
                if(bHd&&b90) {
                    eglView.setRotate(-90.f);
                    int tmp = frameWidth;
                    frameWidth = frameHeight;
                    frameHeight = tmp;
                } else {
                    eglView.setRotate(0);
                }

                // Mirroring is applied again on each frame because it depends on this frame's
                // small-frame flag.
                boolean bMirror = this.controlView.getMirrorBtnState();
                applyMirror(bHd, bMirror, bMirror);

                this.eglView.set(bitmap);
                this.eglView.requestRender();
            }

            // detectReady is cleared here and set again by messageHandler 300 to 2000 ms after a
            // detection finishes; until then later frames skip detection. Detection is also
            // skipped in hand-flow mode or when the gesture button is off.
            if (this.detectReady && !this.controlView.getHandFlowState() && this.controlView.getGestureBtnState()) {
                this.detectReady = false;
                lxPro.SystemTimeMs();
                // Pixels are copied in native byte order and read back as ints, one per pixel.
                ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
                buf.order(ByteOrder.nativeOrder());
                bitmap.copyPixelsToBuffer(buf);
                buf.rewind();
                IntBuffer result = buf.asIntBuffer();
                int[] pixels = new int[result.remaining()];
                result.get(pixels);
                lxPro.SystemTimeMs();
                // The pixels are the bitmap's own, unrotated, so the detector gets the bitmap's size.
                detectGestures(new PixelFrameData(pixels, 1), bitmap.getWidth(), bitmap.getHeight(), frameInfo.FrameNum);
            }
        } else if (frameInfo.FrameType == 2) {
            // Type 2 frames are raw buffers handed to the view with their reported width and
            // height, which also become frameSize.
            if(this.eglView!=null) {
                this.eglView.set(frameInfo.FrameBuf,frameInfo.W,frameInfo.H);
                this.eglView.requestRender();
            }
        }
        // 同步更新Frame尺寸
        if (frameWidth > 0 && frameHeight > 0) {
            this.frameSize.set(frameWidth, frameHeight);
        }
    }

    // The raw byte-array frame callback does nothing here.
    @Override
    public void onFrame(UpgradePackage upgrade, byte[] frameData) {

    }

    // Zeroing the slots makes averagePalm skip them, so a new track is not pulled toward an old
    // position.
    private void clearPalmSamples() {
        synchronized (handHistory) {

            handHistoryIndex = 0;
            for (int i = 0; i < handHistory.length; i++) {
                handHistory[i].set(0, 0);
            }
        }
    }

    // Averages only slots with either coordinate at least 0.01 from zero; e.g. (0.1, 0.05), (0.2,
    // 0.05) and two cleared slots give (0.15, 0.05). With no such slot it returns (0, 0).
    private PointF averagePalm() {
        int count = 0;
        float avgX = 0;
        float avgY = 0;
        synchronized (handHistory) {
            for (PointF item : handHistory) {
                if (Math.abs(item.x) >= 0.01 || Math.abs(item.y) >= 0.01) {
                    avgX += item.x;
                    avgY += item.y;
                    count++;
                }
            }
            if (count > 0) {
                avgX = avgX / count;
                avgY = avgY / count;
            }
            return new PointF(avgX, avgY);
        }
    }

    @Override
    public void onlxRectViewClickCbk(PointF ptPercent) {
        // A click starts a follow request only when clicks are enabled and the state is idle; it
        // sets followState to 1, and the background loop drops it back to 0 if no 300 or 301 event
        // arrives within 1500 ms. isPointInside is only logged.
        if (this.rectClickEnabled && this.followState == 0) {
            this.followState = 1;
            boolean bInside = this.controller.isPointInside(ptPercent.x, ptPercent.y);
            Log.i(TAG, String.format(Locale.ENGLISH, "ptPercent[%d]:[%.2f  %.2f]", (bInside ? 1 : 0), ptPercent.x, ptPercent.y));
        } else {
            Log.d(TAG, "onlxRectViewClickCbk: "+rectClickEnabled+"  "+ followState);
        }
    }

    // 200: 手掌跟踪, 201: 手掌丢失, 300: 行人跟随开始, 301: 行人跟随中, 302: 行人丢失, 303: 行人跟随失败
    @Override
    public void onPalmTrack(int type, PalmTracker.PalmBox r) {
        // Box coordinates are frame fractions; the centre is stored as an offset from (0.5, 0.5)
        // with y flipped so up is positive, e.g. left 0.6, right 0.8, top 0.2, bottom 0.4 gives
        // (0.2, 0.2).
        if (type == 200) {
            handPointTime = System.currentTimeMillis();
            handHistoryIndex = (handHistoryIndex + 1) % handHistory.length;
            handHistory[handHistoryIndex].set((r.left + r.right) / 2f - TRACK_BIAS_X, TRACK_BIAS_Y - (r.top + r.bottom) / 2f);

            // The track rectangle is the averaged centre, converted back to frame fractions, with
            // the detected box's half size on each side.
            PointF bias = averagePalm();
            rectView.setDetectRect(r.left, r.top, r.right, r.bottom);
            float rectw = Math.abs(r.left - r.right) / 2f;
            float recth = Math.abs(r.top - r.bottom) / 2f;
            rectView.setTrackRect((bias.x + TRACK_BIAS_X) - rectw, (TRACK_BIAS_Y - bias.y) - recth, (bias.x + TRACK_BIAS_X) + rectw, (TRACK_BIAS_Y - bias.y) + recth);
            handPoint.set(bias);
            handPointValid = true;
        } else if (type == 201) {
            // Palm loss clears the history and the point and hides both rectangles;
            // sendControlFrame then falls back to centre or follow values.
            clearPalmSamples();
            handPoint.set(0, 0);
            handPointValid = false;
            rectView.setDetectRect(0, 0, 0, 0);
            rectView.setTrackRect(0, 0, 0, 0);
            Log.e(TAG, "onTrakePalmCbk: "+type+"  手掌目标丢失");
        } else if (type == 300) {
            // Follow start clears the palm history so follow samples do not mix with palm samples.
            followState = 2;
            clearPalmSamples();
            handPoint.set(0, 0);
            rectView.clearRect();
            Log.d(TAG, "行人跟随开始");
        } else if (type == 301) {
            // Follow samples share the palm history and averaging; followActive and
            // followEventTime let sendControlFrame use them for 200 ms.
            followEventTime = System.currentTimeMillis();
            handHistoryIndex = (handHistoryIndex + 1) % handHistory.length;
            handHistory[handHistoryIndex].x = (r.left + r.right) / 2f - TRACK_BIAS_X;
            handHistory[handHistoryIndex].y = TRACK_BIAS_Y - (r.top + r.bottom) / 2f;

            PointF bias = averagePalm();
            rectView.setDetectRect(r.left, r.top, r.right, r.bottom);
            float rectw = Math.abs(r.left - r.right) / 2f;
            float recth = Math.abs(r.top - r.bottom) / 2f;
            rectView.setTrackRect((bias.x + TRACK_BIAS_X) - rectw, (TRACK_BIAS_Y - bias.y) - recth, (bias.x + TRACK_BIAS_X) + rectw, (TRACK_BIAS_Y - bias.y) + recth);

            handPoint.set(bias);
            followActive = true;
            followState = 2;
            Log.d(TAG, String.format(Locale.ENGLISH, "行人跟随中 [%5.2f %5.2f]", handPoint.x, handPoint.y));
        } else if (type == 302) {
            // Loss and failure both return to idle and clear the track; failure also cancels
            // follow on the device. Toasts are posted to the UI thread.
            followActive = false;

            followState = 0;
            clearPalmSamples();
            handPoint.set(0, 0);
            rectView.clearRect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowing));
                }
            });
        } else if (type == 303) {
            followActive = false;

            followState = 0;
            clearPalmSamples();
            controller.cancelFollow();
            handPoint.set(0, 0);
            rectView.clearRect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowfailed));
                }
            });
        }
    }

    @Override
    public void onSdkCommand(UpgradePackage upgrade, int type, String text) {
        // Only type 0 commands with text are parsed as JSON; parse errors are printed and
        // otherwise ignored.
        if (type != 0 || TextUtils.isEmpty(text)) {
            return;
        }
        Log.d(TAG, "onFldSdkCmdCbk: "+ type+"  "+text);
        try {
            JSONObject jsonObject = new JSONObject(text);
            // A missing command key yields -1.
            int keyCmd = jsonObject.has(lxPro.lxCmd.keyCmd()) ? jsonObject.getInt(lxPro.lxCmd.keyCmd()) : -1;
            if (keyCmd == lxPro.lgDevCbk.getKId()){
                // The presence of the picture key triggers a photo, whatever its value.
                if (jsonObject.has(lxPro.lgDevCbk.keyDevCbkPic()) ) {
                    int value=jsonObject.getInt(lxPro.lgDevCbk.keyDevCbkPic());
                    takePhoto();
                }
                if (jsonObject.has(lxPro.lgDevCbk.keyDevCbkRec())) {
                    int recFlag=jsonObject.getInt(lxPro.lgDevCbk.keyDevCbkRec());
                    // The record button is changed only when the flag differs from the last one,
                    // so repeated reports of the same flag leave it alone.
                    if(lastRecJson!=recFlag)
                    {
                        lastRecJson=recFlag;
                        this.controlView.setRecordBtnState(recFlag == 1);
                    }
                }
            }else if(keyCmd == lxPro.lgStrSet.getKId()) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Edge latches for 'f' packets: a photo or record toggle fires once per press and is re-armed
    // by a packet with another key value.
    private boolean prtStatus = false;
    private boolean rcrdStatus = false;
    @Override
    public void onDataReceived(UpgradePackage upgrade, byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }

        // Channel 0 packets are commands: a two-byte 'q' takes a photo, a two-byte 'r' toggles the
        // record button, and 'f' packets longer than 5 bytes whose length exceeds byte 2 carry a
        // key value in byte 5.
        if (data[0] == 0) {
            if (data.length == 2 && data[1] == 'q') {
                Log.d(TAG, "拍照");
                takePhoto();
            } else if (data.length == 2 && data[1] == 'r') {
                Log.d(TAG, "录像");
                this.controlView.setRecordBtnState(!this.controlView.getRecordBtnState());
            } else if (data.length > 5 && data[1] == 'f' && data.length > data[2]) {
                // 0x04 toggles recording and 0x02 takes a photo, each once until another value
                // clears both latches; e.g. three 0x02 packets then a 0x00 give one photo.
                if (data[5] == 0x04) {
                    if (!rcrdStatus) {
                        rcrdStatus = true;
                        this.controlView.setRecordBtnState(!this.controlView.getRecordBtnState());
                    }
                } else if (data[5] == 0x02) {
                    if (!prtStatus) {
                        prtStatus = true;
                        takePhoto();
                    }
                } else {
                    rcrdStatus = false;
                    prtStatus = false;
                }
            }
        } else if (data[0] == 1 && data.length > 1) {
            if (data[1] == 'e') {
                String err = new String(data, 2, data.length - 2);
            } else if (data[1] == 'g') {
                String errExFld = new String(data,2,data.length-2);
            } else if (data[1] == 'i') {
                devBusyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackClick(lxBasicView v) {
        // Leaving sets the record button off and stops the session before finishing.
        this.controlView.setRecordBtnState(false);
        this.controller.stopSession();
        finish();
    }

    @Override
    public void onPhotoClick(lxBasicView v) {
        takePhoto();
    }

    @Override
    public boolean onRecordClick(lxBasicView v, boolean isOn) {
        // Returns whether recording started; after a stop it returns false.
        if (isOn) {
            return startRecording();
        }
        stopRecording();
        return false;
    }

    @Override
    public void onFilesClick(lxBasicView view) {
        // The record button is set off before the file browser opens.
        this.controlView.setRecordBtnState(false);
        startActivity(new Intent( this, FilesActivity.class));
    }

    @Override
    public void onExtraBtnClick(lxBasicView view) {

    }

    @Override
    public void onOrientationToggle(lxBasicView v, boolean isOn) {
        setLandscapeOrientation(isOn);
    }

    @Override
    public void onMirrorToggle(lxBasicView v, boolean isOn) {
       refreshMirror(isOn);
    }

    @Override
    public void onVr3dToggle(lxBasicView v, boolean isOn) {
        if (this.eglView != null) {
            this.eglView.setVr3d(isOn);
        }
    }

    @Override
    public boolean onFlagToggle(lxBasicView view, boolean isOn) {
        return setFlagIfConnected(isOn);
    }

    @Override
    public void lxCtrlViewSclChangeCbk(lxBasicView view, float scale) {
        // Applies the control view's zoom to the EGL view and redraws it.
        if (this.eglView == null) {
            return;
        }
        this.eglView.setScale(scale);
        this.eglView.requestRender();
        Log.i(TAG, "lxCtrlViewSclChangeCbk: "+ scale);
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int EventType) {

    }

    @Override
    public void onAccelerateCallback(float x, float y) {
        // Tilt drives the gyro values only while the gyro button is on; on rotation 3 both axes
        // are negated so tilt direction follows the screen.
        if (this.controlView != null && this.controlView.getGyoBtnState()) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (rotation == 3) {
                x = -x;
                y = -y;
            }
            Log.d(TAG, String.format(Locale.ENGLISH, "onAccelerateCallback 0: %3d %4.1f %4.1f  主线程:%b", rotation, x, y, UiUtil.isMainThread()));
            // Readings within ±1 are zeroed, then scaled by 10 and subtracted from the centre of
            // 50, with y inverted; e.g. x 2 and y -3 on rotation 1 give setGyoValues(20, 30).
            if (y < 1 && y > -1) {
                y = 0;
            }
            y = -y * 10;
            if (x < 1 && x > -1) {
                x = 0;
            }
            x = x * 10;

            Log.d(TAG, String.format(Locale.ENGLISH, "onAccelerateCallback 1: %4.1f %4.1f %4.1f", 50.0f, y, x));
            this.controlView.setGyoValues(50.0f - y, 50.0f - x);
        }
    }

    // Gesture voting uses only the first windowSize (4) of the ten slots.
    private int lastFrameNum=0,windowSize=4,gestureIndex=0;
    private int[]gestureWindow=new int[10];
    // Votes needed to confirm a gesture; each detection sets both to 1 for frames whose shorter
    // side is under 720 px and to 2 otherwise.
    private int thresholdWhenFlag=2,thresholdDefault=2;
    // False while a detection is pending; only messageHandler sets it back to true.
    private boolean detectReady=true;
    // Created with the activity, so it handles messages on the main thread and re-enables
    // detection when the refresh message arrives.
    Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==refreshMsgWhat){
                detectReady=true;
            }
        }
    };
    // Runs the detector on a new thread and feeds the top box's class into the vote window. The
    // index is advanced before writing, so after a reset slot 0 stays empty and a decision is made
    // on the third detection, at index 3; the window is reset after each decision.
    private void detectGestures(FrameData frameData, int frameWidth, int frameHeight, int frameNumber) {
        if (frameData == null || frameWidth <= 0 || frameHeight <= 0 || this.gesture == null) {
            return;
        }
        // lastFrameNum is replaced before detection runs.
        lastFrameNum = frameNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {

                List<lxGesture.lxBox> boxes = null;
                if (frameData instanceof PixelFrameData) {
                    // PixelFrameData goes to the int-pixel Detect with a flag that is true for
                    // type 1; ByteFrameData goes to the byte overload.
                    boxes = gesture.Detect(frameData.getPixels(), frameWidth, frameHeight, frameData.getType() == 1);
                } else if (frameData instanceof ByteFrameData) {
                    boxes = gesture.Detect(frameData.getBytes(), frameWidth, frameHeight);
                }
                gestureIndex = (gestureIndex + 1) % (Math.min(windowSize, gestureWindow.length));
                if (boxes != null && boxes.size() > 0) {
                    // Only the first box's class counts; a frame with no box votes 0.
                    gestureWindow[gestureIndex] = boxes.get(0).classname;
                } else {
                    gestureWindow[gestureIndex] = 0;
                }

                final boolean bSmallVideo=Math.min(frameWidth, frameHeight) < 720; //跟视频大小有关
                thresholdWhenFlag=bSmallVideo?1:2;
                thresholdDefault=bSmallVideo?1:2;
                long delay=0;
                if (gestureIndex >= (Math.min(windowSize, gestureWindow.length)) - 1) {
                    // Class 2 is checked before class 3. For a 1920 x 1080 frame (threshold 2),
                    // votes 2, 2, 0 in slots 1..3 confirm class 2, which turns the record button
                    // on when idle or off otherwise, and detection pauses for 2000 ms.
                    if (isGestureConfirmed(2)) {
                        delay=2000;
                        Log.d(TAG, String.format(Locale.ENGLISH, "执行手势[%d]: 手掌", windowSize));
                        NewControlActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlView.setRecordBtnState(eglView.getRecState()==0);
                            }
                        });
                    } else if (isGestureConfirmed(3)) {
                        // Class 3 takes a photo on the UI thread and pauses detection for 1000 ms.
                        delay=1000;
                        Log.d(TAG, String.format(Locale.ENGLISH, "执行手势[%d]: YES", windowSize));
                        NewControlActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takePhoto();
                            }
                        });
                    }
                    resetGestureWindow();
                }
                // Without a confirmed gesture, the next detection is allowed after 300 ms.
                if(delay>0){
                    messageHandler.sendEmptyMessageDelayed(refreshMsgWhat,delay);
                }else {
                    messageHandler.sendEmptyMessageDelayed(refreshMsgWhat,300);
                }
            }
        }).start();
    }

    private void resetGestureWindow() {
        gestureIndex = 0;
        for (int i = 0; i < gestureWindow.length; i++) {
            gestureWindow[i] = 0;
        }
    }

    // Counts matching votes in the active window; the Math.max keeps at least one match required.
    private boolean isGestureConfirmed(int flag){
        int num = 0;
        for (int i = 0; i < Math.min(windowSize, gestureWindow.length); i++) {
            if (gestureWindow[i] == flag) {
                num++;
            }
        }
        return num >= Math.max(this.controller.hasThresholdFlag()?thresholdWhenFlag:thresholdDefault
                ,1);
    }

    // Carries detector input with a type code; detectGestures chooses the Detect overload by
    // subclass, not by which array is set.
    public static class FrameData {
        private int type = -1;
        private int[] pixels = null;
        private byte[] bytes = null;

        public FrameData(int[] pixels, int type) {
            this.pixels = pixels;
            this.type = type;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int[] getPixels() {
            return pixels;
        }

        public int getType() {
            return type;
        }
    }

    public static class PixelFrameData extends FrameData {
        public PixelFrameData(int[] pixels, int type) {
            super(pixels, type);
        }
    }

    public static class ByteFrameData extends FrameData {
        protected ByteFrameData() {
            super(null, 0);
        }
    }

    @Override
    public void onlx2bSliderValueChange(lx2bSlider view) {
        // Slider changes are only logged.
        Log.d(TAG, "onlx2bSliderValueChange: "+view.value);
    }

}
