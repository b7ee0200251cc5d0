/*
 * A singleton that wraps UAVSDK, registers itself as the SDK's listener, and keeps the link in
 * state and device under linkLock. beginLink asks the SDK to link and moves to Connecting. The
 * first onStatus while linking creates the UpgradePackage and moves to Connected, onLinkLost falls
 * back to Connecting, and endLink unlinks and resets to Disconnected. held, set by connect() and
 * cleared by release(), stops pause() from dropping the link. Every SDK callback is handed to its
 * listener through post(), with picture frames coalesced so only the newest waits.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briviLio.lxPro;
import com.example.sdk.UAVSDK;

/**
 * The app's one link to the drone, through UAVSDK. The link is up (isConnected) once the drone
 * has answered; the home screen looks for the drone while it is in front, the control screen
 * holds the link from connect() to release(), and only release() or destroy() drop it, so the
 * home screen pausing behind the control screen leaves it up. What the drone sends reaches the
 * listeners on the main thread.
 */
public class DeviceManager implements UAVSDK.Listener {

    /** Home screen callbacks: upgrade state changes and the link going up or down. */
    public interface Callback {
        void onUpgradeStatus(UpgradePackage pkg, UpgradePackage.State state);

        void onDeviceEvent(Event event);
    }

    public interface StateListener {
        /** The link state or the drone's status changed. */
        void onDeviceState(DeviceState state);
    }

    /** Each screen takes the half it needs; the other is ignored. */
    public interface UpgradeListener {
        /** status 0 accepted, 1 in progress, 2 done, negative an error code; progress 0..1. */
        default void onUpgradeProgress(UpgradePackage pkg, int status, float progress) {
        }

        default void onUpgradeEvent(UpgradePackage pkg, UpgradePackage.Event event) {
        }
    }

    public interface FrameListener {
        /** A JPEG (FrameType 1) or YUV420p (FrameType 2) picture. */
        void onFrame(UpgradePackage pkg, lxPro.lgFrameInFo frame);

        /** A frame of any other type, as the drone sent it. */
        void onFrame(UpgradePackage pkg, byte[] data);
    }

    public interface DataListener {
        void onDataReceived(UpgradePackage pkg, byte[] data);

        void onSdkCommand(UpgradePackage pkg, int type, String json);

        /** 200 palm, 201 palm lost, 300 follow start, 301 following, 302 lost, 303 failed. */
        void onPalmTrack(int type, PalmTracker.PalmBox box);
    }

    public enum Event {
        Connected, Disconnected
    }

    /** Link states; the ordinal is getConnectState(). */
    public enum DeviceState {
        Disconnected, Connecting, Connected
    }

    /** How long connect() waits for the drone's answer. */
    private static final long CONNECT_WAIT_MS = 500;

    /**
     * Created eagerly, so the constructor registers the SDK listener exactly once.
     */
    private static final DeviceManager INSTANCE = new DeviceManager();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each posted delivery reads its listener field when it runs on the main thread, so a listener
     * cleared in between receives nothing.
     */
    public volatile Callback callback = null;
    public volatile StateListener stateListener = null;
    public volatile UpgradeListener upgradeListener = null;
    public volatile FrameListener frameListener = null;
    public volatile DataListener dataListener = null;
    /** The drone of the last link that came up; the home screen clears it. */
    public volatile UpgradePackage selectedDevice = null;

    private final UAVSDK sdk = UAVSDK.getInstance();
    private final Object linkLock = new Object();
    /**
     * Written only in setState under linkLock; volatile so the getters read it without the lock.
     */
    private volatile DeviceState state = DeviceState.Disconnected;
    private volatile UpgradePackage device = null;
    /**
     * Set by connect() and cleared by release(); while it is set, pause() leaves the link alone.
     */
    private volatile boolean held = false;
    /**
     * Guarded by linkLock; true from beginLink to endLink, and onStatus and onLinkLost do nothing
     * while it is false.
     */
    private boolean linking = false;
    /**
     * Set by onTrack for 200 and 301, cleared for 201, 302 and 303, and cleared whenever the link
     * drops.
     */
    private volatile PalmTracker.PalmBox trackBox = null;
    /**
     * Created lazily by post() under frameLock.
     */
    private Handler handler = null;
    private final Object frameLock = new Object();
    /**
     * The newest undelivered picture; non-null means a delivery is already posted.
     */
    private lxPro.lgFrameInFo pendingFrame = null;

    private DeviceManager() {
        sdk.setListener(this);
    }

    /** Same as setting callback. */
    public void addCallback(Callback callback) {
        this.callback = callback;
    }

    /** A screen is (re)created: brings the SDK back if an earlier destroy closed it. */
    public void restoreState(Bundle savedState) {
        // Created only when missing, so the repeated calls from start, resume and connect open the
        // SDK once.
        if (!sdk.isCreated()) {
            sdk.nativeCreate();
        }
    }

    public int getConnectState() {
        return state.ordinal();
    }

    public DeviceState getStatus() {
        return state;
    }

    /** The home screen shows: the SDK must be open. */
    public void start() {
        restoreState(null);
    }

    /** The home screen is in front: look for the drone. */
    public void resume() {
        start();
        beginLink();
    }

    /** The home screen leaves: stop looking for a drone that never answered, unless held. */
    public void pause() {
        // A Connected link survives pause() even when not held; only a link still searching is
        // dropped.
        if (!held && state != DeviceState.Connected) {
            endLink();
        }
    }

    /** The home screen is hidden; as pause(). */
    public void stop() {
        pause();
    }

    /** Holds the link and waits briefly for the drone's answer. */
    public void connect() {
        held = true;
        start();
        beginLink();
        // Blocks the calling thread for up to 500 ms; setState's notifyAll ends the wait early
        // once Connected, and an interrupt stops it.
        long end = System.currentTimeMillis() + CONNECT_WAIT_MS;
        synchronized (linkLock) {
            long left;
            // The remaining time is recomputed each loop, because notifyAll also fires for other
            // state changes.
            while (state != DeviceState.Connected && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    linkLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Lets go of the link and drops it. */
    public void release() {
        held = false;
        endLink();
    }

    /** The home screen is gone: drops the link and forgets its callback. */
    public void destroy() {
        release();
        callback = null;
        selectedDevice = null;
    }

    public boolean isConnected() {
        return state == DeviceState.Connected;
    }

    private boolean deviceHas(int bit) {
        UpgradePackage d = device;
        // Every capability check is false unless Connected, even while device is still set.
        return isConnected() && d != null && d.has(bit);
    }

    public boolean isLinked() {
        return deviceHas(UpgradePackage.LINKED);
    }

    public boolean isControlReady() {
        return deviceHas(UpgradePackage.READY);
    }

    /** True when the drone reports its flip bits. */
    public boolean isFlagged() {
        return deviceHas(UpgradePackage.FLIPS);
    }

    /** True when the drone's camera-switch flag is on. */
    public boolean hasThresholdFlag() {
        return deviceHas(UpgradePackage.FLAG);
    }

    /** The drone's flip bits (1 horizontal, 2 vertical) for the main camera or the small one. */
    public int mirrorFlags(boolean mainCamera) {
        UpgradePackage d = device;
        if (d == null) {
            return 0;
        }
        // The low two bits belong to the main camera and the next two to the small one; flips
        // 0b0110 gives main 2 and small 1.
        return mainCamera ? d.flips & 3 : (d.flips >> 2) & 3;
    }

    /** The drone's mode (1 = flying with the control frames), 0 when not connected. */
    public int getMode() {
        UpgradePackage d = device;
        return isConnected() && d != null ? d.mode : 0;
    }

    public boolean isUpgradeSupported() {
        return deviceHas(UpgradePackage.UPGRADE);
    }

    public void sendBytes(byte[] data) {
        sdk.sendBytes(data);
    }

    public void setFlag(boolean on) {
        sdk.setFlag(on);
    }

    public void sendCameraEvent(int event) {
        sdk.sendCameraEvent(event);
    }

    public void setRecording(boolean on) {
        sdk.setRecording(on);
    }

    /** Starts the drone's picture stream. */
    public void startSession() {
        sdk.setSession(true);
    }

    public void stopSession() {
        sdk.setSession(false);
    }

    public void setQrParams(int q1, int q2, int th1, int th2) {
        sdk.setQrParams(q1, q2, th1, th2);
    }

    public void cancelFollow() {
        sdk.cancelFollow();
    }

    /** Asks the drone to follow what is at (x, y); true when it lies in the last tracked box. */
    public boolean isPointInside(float x, float y) {
        // The follow request is sent whatever the result; the inside test uses the last box
        // onTrack recorded.
        sdk.startFollow(x, y);
        PalmTracker.PalmBox b = trackBox;
        return b != null && x >= b.left && x <= b.right && y >= b.top && y <= b.bottom;
    }

    /** Sends the firmware package at path; a negative result is an error code. */
    public int startUpgrade(String path) {
        UpgradePackage d = device;
        if (!isConnected() || d == null) {
            // Not connected is reported before unsupported.
            return UAVSDK.ERR_NOT_CONNECTED;
        }
        if (!isUpgradeSupported()) {
            return UAVSDK.ERR_UNSUPPORTED;
        }
        int code = sdk.startUpgrade(path);
        // The state moves to Upgrading only when the SDK accepts the package.
        if (code >= 0) {
            setUpgradeState(d, UpgradePackage.State.Upgrading);
        }
        return code;
    }

    public void stopUpgrade() {
        sdk.stopUpgrade();
        UpgradePackage d = device;
        // Only an upgrade still in progress returns to Idle; Done and Failed are kept.
        if (d != null && d.state == UpgradePackage.State.Upgrading) {
            setUpgradeState(d, UpgradePackage.State.Idle);
        }
    }

    /** Sets the drone's Wi-Fi name; 0 or more on success, else an error code. */
    public int setWifiSsid(String ssid) {
        if (!isConnected()) {
            return UAVSDK.ERR_NOT_CONNECTED;
        }
        return sdk.setWifiSsid(ssid);
    }

    private void beginLink() {
        synchronized (linkLock) {
            // An already Connected link is left alone, so resume() does not relink it.
            if (state == DeviceState.Connected) {
                return;
            }
            linking = true;
            sdk.link();
            setState(DeviceState.Connecting);
        }
    }

    private void endLink() {
        synchronized (linkLock) {
            linking = false;
            // Unlinks and clears the device and track box under linkLock, then drops any waiting
            // frame so a posted delivery finds nothing.
            sdk.unlink();
            device = null;
            trackBox = null;
            setState(DeviceState.Disconnected);
        }
        synchronized (frameLock) {
            pendingFrame = null;
        }
    }

    /** Call with linkLock held. */
    private void setState(final DeviceState newState) {
        DeviceState old = state;
        state = newState;
        // Notifies even when the state is unchanged, which wakes connect() to recheck it.
        linkLock.notifyAll();
        if (old == newState) {
            return;
        }
        // Callback hears an Event only when the link enters or leaves Connected. For example,
        // onLinkLost going from Connected to Connecting sends Disconnected, while Connecting to
        // Disconnected sends none.
        if (newState == DeviceState.Connected || old == DeviceState.Connected) {
            final Event event = newState == DeviceState.Connected ? Event.Connected : Event.Disconnected;
            post(() -> {
                Callback c = callback;
                if (c != null) {
                    c.onDeviceEvent(event);
                }
            });
        }
        // StateListener hears every real change.
        postState(newState);
    }

    private void postState(final DeviceState s) {
        post(() -> {
            StateListener l = stateListener;
            if (l != null) {
                l.onDeviceState(s);
            }
        });
    }

    private void setUpgradeState(final UpgradePackage d, final UpgradePackage.State s) {
        // The same state is not posted again.
        if (d.state == s) {
            return;
        }
        d.state = s;
        post(() -> {
            Callback c = callback;
            if (c != null) {
                c.onUpgradeStatus(d, s);
            }
        });
    }

    private void post(Runnable r) {
        Handler h;
        synchronized (frameLock) {
            // Creates the main-thread handler on first use, under frameLock because SDK callbacks
            // may call post() from other threads.
            if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
                handler = new Handler(Looper.getMainLooper());
            }
            h = handler;
        }
        h.post(r);
    }

    @Override
    public void onStatus(int flags, int flips, int mode) {
        synchronized (linkLock) {
            // Status arriving after endLink is ignored, so it cannot bring the link back up.
            if (!linking) {
                return;
            }
            UpgradePackage d = device;
            // The first status creates the device and goes Connected. Later ones repost Connected
            // only when update returns true.
            if (d == null) {
                d = new UpgradePackage();
                d.update(flags, flips, mode);
                device = d;
                selectedDevice = d;
                setState(DeviceState.Connected);
            } else if (d.update(flags, flips, mode)) {
                postState(DeviceState.Connected);
            }
        }
    }

    @Override
    public void onLinkLost() {
        synchronized (linkLock) {
            if (linking) {
                device = null;
                trackBox = null;
                // linking stays true, so the next onStatus creates a new device and reconnects.
                setState(DeviceState.Connecting);
            }
        }
    }

    @Override
    public void onFrame(int type, int w, int h, int num, byte[] data) {
        // Other frame types are posted one by one with their raw bytes, not coalesced.
        if (type != 1 && type != 2) {
            post(() -> {
                FrameListener l = frameListener;
                UpgradePackage d = device;
                if (l != null && d != null) {
                    l.onFrame(d, data);
                }
            });
            return;
        }
        lxPro.lgFrameInFo frame = new lxPro.lgFrameInFo();
        frame.W = w;
        frame.H = h;
        frame.FrameType = type;
        frame.FrameBuf = data;
        frame.FrameNum = num;
        boolean first;
        // Only the newest frame waits for the main thread; a late one is replaced.
        synchronized (frameLock) {
            // Only the frame that finds nothing pending posts a delivery. Example: three frames
            // arriving before the main thread runs give one post that delivers the third.
            first = pendingFrame == null;
            pendingFrame = frame;
        }
        if (first) {
            post(() -> {
                lxPro.lgFrameInFo f;
                synchronized (frameLock) {
                    // Taken and cleared under the lock, so a frame arriving afterwards posts a new
                    // delivery.
                    f = pendingFrame;
                    pendingFrame = null;
                }
                FrameListener l = frameListener;
                UpgradePackage d = device;
                // f is null when endLink dropped the frame after it was posted.
                if (l != null && d != null && f != null) {
                    l.onFrame(d, f);
                }
            });
        }
    }

    @Override
    public void onData(byte[] data) {
        final UpgradePackage d = device;
        // Data is dropped while no device exists, that is, until a link has answered.
        if (d == null) {
            return;
        }
        post(() -> {
            DataListener l = dataListener;
            if (l != null) {
                l.onDataReceived(d, data);
            }
        });
    }

    @Override
    public void onCommand(int type, String text) {
        final UpgradePackage d = device;
        if (d == null) {
            return;
        }
        post(() -> {
            DataListener l = dataListener;
            if (l != null) {
                l.onSdkCommand(d, type, text);
            }
        });
    }

    @Override
    public void onTrack(int type, float left, float top, float right, float bottom) {
        final PalmTracker.PalmBox box = new PalmTracker.PalmBox(left, top, right, bottom);
        // Other types leave the box as it was, but the listener still hears every type with the
        // box it carried.
        if (type == 200 || type == 301) {
            trackBox = box;
        } else if (type == 201 || type == 302 || type == 303) {
            trackBox = null;
        }
        post(() -> {
            DataListener l = dataListener;
            if (l != null) {
                l.onPalmTrack(type, box);
            }
        });
    }

    @Override
    public void onEvent(int event) {
        final UpgradePackage d = device;
        // Only events 1 and 2 are mapped; any other event is dropped.
        final UpgradePackage.Event e = event == 1 ? UpgradePackage.Event.Ed
                : event == 2 ? UpgradePackage.Event.Dis : null;
        if (d == null || e == null) {
            return;
        }
        post(() -> {
            UpgradeListener l = upgradeListener;
            if (l != null) {
                l.onUpgradeEvent(d, e);
            }
        });
    }

    @Override
    public void onUpgrade(int status, float progress) {
        final UpgradePackage d = device;
        if (d == null) {
            return;
        }
        // Status 2 marks Done and a negative status marks Failed; 0 and 1 leave the state, and the
        // progress is relayed in every case.
        if (status == 2) {
            setUpgradeState(d, UpgradePackage.State.Done);
        } else if (status < 0) {
            setUpgradeState(d, UpgradePackage.State.Failed);
        }
        post(() -> {
            UpgradeListener l = upgradeListener;
            if (l != null) {
                l.onUpgradeProgress(d, status, progress);
            }
        });
    }
}
