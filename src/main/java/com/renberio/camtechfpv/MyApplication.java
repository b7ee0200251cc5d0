/*
 * Process-wide setup that runs before any activity: it creates the native SDK instance, records
 * the screen size in static fields and loads a fixed set of sounds into a shared SoundPool. The
 * long and short pixel sides are stored regardless of orientation. screenWidth and screenHeight
 * copy them, so they read as a landscape screen. playSound plays one of the loaded sounds by its
 * key and relies on initSounds having run.
 */
package com.renberio.camtechfpv;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.DisplayMetrics;

import com.example.sdk.UAVSDK;
import com.lcfld.hawkeye.R;

import java.util.HashMap;

public class MyApplication extends Application {

    private static SoundPool soundPool;
    /**
     * Maps the keys 1 to 5 used by playSound to the IDs that SoundPool.load returns.
     */
    private static HashMap<Integer, Integer> soundIds = new HashMap<>();
    private static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        UAVSDK.getInstance().nativeCreate();
        appContext = this;
        DisplayMetrics metric = getResources().getDisplayMetrics();
        // Max and min make the values independent of the orientation at start: a 1080x1920
        // portrait display still gives long 1920 and short 1080.
        screenLong = Math.max(metric.widthPixels, metric.heightPixels);
        screenShort = Math.min(metric.widthPixels, metric.heightPixels);
        screenWidth = screenLong;
        screenHeight = screenShort;
        initSounds();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void initSounds() {
        // From Lollipop on, the builder sets up 4 streams on the music stream type; older versions
        // use the constructor with 4 streams on the system stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(4);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 5);
        }

        // SoundPool loads asynchronously, so a playSound call right after start may play nothing.
        soundIds.put(1, soundPool.load(this, R.raw.takephoto, 1));
        soundIds.put(2, soundPool.load(this, R.raw.button, 1));
        soundIds.put(3, soundPool.load(this, R.raw.btn_middle, 1));
        soundIds.put(4, soundPool.load(this, R.raw.recode_start, 1));
        soundIds.put(5, soundPool.load(this, R.raw.recode_stop, 1));
    }

    /**
     * Plays a sound at full volume on both channels, with priority 0 and normal rate. loop follows
     * SoundPool: 0 plays once and -1 repeats forever. Returns SoundPool's stream ID, which is 0 on
     * failure. A key outside 1 to 5 gets null from the map, and unboxing that null throws
     * NullPointerException.
     */
    public static int playSound(int sound, int loop) {
        return soundPool.play(soundIds.get(sound), 1, 1, 0, loop, 1);
    }

    public static int screenLong = 0, screenShort = 0;
    public static int screenWidth = 0, screenHeight = 0;
    public static int baseWidth  = 960;
    public static int baseHeight = 540;
}
