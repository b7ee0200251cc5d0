package com.example.sdk;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the drone maker's native SDK (a JNI library in the product). It talks UDP to the
 * drone at the address of the system properties "uavsdk.host" (default 127.0.0.1) and
 * "uavsdk.port" (default 50600), read each time a link starts; any thread may call it, and one
 * receive thread turns the drone's packets into Listener calls. The drone stand-in is
 * stubs/drone/com/example/drone/Drone.java.
 *
 * Protocol: one datagram per message, byte 0 = type, numbers big-endian.
 * App to drone:
 *   'H' hello (every 500 ms while linking; the drone answers 'h')   'B' bye (link dropped)
 *   'C' bytes: control frame or data (sendBytes)                    'S' b: session 1 start, 0 stop
 *   'F' b: camera-switch flag (answered by 'h')   'E' int: camera event   'R' b: recording 1/0
 *   'Q' int int int int: QR parameters   'P' float x, float y: follow start at a point   'X' cancel follow
 *   'U' int size, int chunks: upgrade start   'u' int index, data (1024 bytes each)   'Z' upgrade abort
 *   'W' UTF-8 SSID (answered by 'w')
 * Drone to app:
 *   'h' b flags, b flip bits, b mode: status. Flags 1 linked, 2 control ready, 4 rotated picture,
 *       8 upgrade supported, 16 flip bits reported, 32 camera-switch flag on. Flip bits 0..1 are the
 *       main camera's (1 horizontal, 2 vertical), bits 2..3 the small camera's.
 *   'v' b frame type (1 JPEG, 2 YUV420p), int frame number, short index, short count, short W,
 *       short H, data: one fragment (at most 1400 bytes) of a frame
 *   'd' bytes: data packet   'j' b type, UTF-8 JSON: command message
 *   't' int type, float left, top, right, bottom: tracking event (200/201 palm, 300..303 follow)
 *   'e' b: event 1 ended, 2 disconnected
 *   'g' b status (0 accepted, 1 progress, 2 done, negative error), int index (-1 = start), float
 *       progress 0..1: upgrade answer
 *   'w' int code: SSID answer (0 set, negative error)
 */
public class UAVSDK {

    public static final String HOST_PROPERTY = "uavsdk.host";
    public static final String PORT_PROPERTY = "uavsdk.port";
    public static final int DEFAULT_PORT = 50600;

    /** Result codes (lxPro.GetEidInFo gives their texts). */
    public static final int ERR_NOT_CONNECTED = -1, ERR_NO_FILE = -2,
            ERR_TIMEOUT = -4, ERR_UNSUPPORTED = -5, ERR_BUSY = -6;

    private static final int CHUNK = 1024;
    private static final long HELLO_MS = 500, LOST_MS = 1500, REPLY_MS = 500;

    /** What the drone sends, called on the SDK's receive (or upgrade) thread. */
    public interface Listener {
        void onStatus(int flags, int flips, int mode);

        void onLinkLost();

        void onFrame(int type, int w, int h, int num, byte[] data);

        void onData(byte[] data);

        void onCommand(int type, String text);

        void onTrack(int type, float left, float top, float right, float bottom);

        void onEvent(int event);

        void onUpgrade(int status, float progress);
    }

    private static final UAVSDK INSTANCE = new UAVSDK();

    public static UAVSDK getInstance() {
        return INSTANCE;
    }

    private volatile DatagramSocket socket = null;
    private volatile Listener listener = null;
    private volatile InetSocketAddress target = null;
    private volatile boolean linking = false;
    private volatile boolean answered = false;
    private volatile long lastAnswer = 0;
    private volatile Thread upgradeThread = null;
    private final LinkedBlockingQueue<Integer> ssidReplies = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<int[]> upgradeAcks = new LinkedBlockingQueue<>();

    // Frame being put together (receive thread only).
    private int asmNum = -1;
    private byte[][] asmParts = null;
    private int asmGot = 0;

    /** Opens the socket and starts the receive and keep-alive threads; once per process. */
    public synchronized void nativeCreate() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket();
            socket = s;
            newThread("uavsdk-rx", () -> receiveLoop(s)).start();
            newThread("uavsdk-tick", () -> tickLoop(s)).start();
        } catch (IOException e) {
            socket = null;
        }
    }

    /** Drops the link and closes the socket; nativeCreate opens it again. */
    public synchronized void nativeDestroy() {
        unlink();
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean isCreated() {
        return socket != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts (or restarts) looking for the drone at the address of the properties. */
    public void link() {
        String host = System.getProperty(HOST_PROPERTY, "127.0.0.1");
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        target = new InetSocketAddress(host, port);
        linking = true;
        send(new byte[] {'H'});
    }

    /** Says bye and stops the keep-alive; an upgrade in progress is stopped. */
    public void unlink() {
        stopUpgrade();
        if (linking) {
            send(new byte[] {'B'});
        }
        linking = false;
        answered = false;
    }

    public void sendBytes(byte[] data) {
        send(packet('C', data.length).put(data).array());
    }

    public void setSession(boolean on) {
        send(new byte[] {'S', (byte) (on ? 1 : 0)});
    }

    public void setFlag(boolean on) {
        send(new byte[] {'F', (byte) (on ? 1 : 0)});
    }

    public void sendCameraEvent(int event) {
        send(packet('E', 4).putInt(event).array());
    }

    public void setRecording(boolean on) {
        send(new byte[] {'R', (byte) (on ? 1 : 0)});
    }

    public void setQrParams(int q1, int q2, int th1, int th2) {
        send(packet('Q', 16).putInt(q1).putInt(q2).putInt(th1).putInt(th2).array());
    }

    public void startFollow(float x, float y) {
        send(packet('P', 8).putFloat(x).putFloat(y).array());
    }

    public void cancelFollow() {
        send(new byte[] {'X'});
    }

    /**
     * Sends the file at path in 1024-byte chunks, each waiting for the drone's answer; answers
     * reach Listener.onUpgrade. 0 when started, else ERR_NO_FILE or ERR_BUSY.
     */
    public synchronized int startUpgrade(String path) {
        if (upgradeThread != null) {
            return ERR_BUSY;
        }
        final byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return ERR_NO_FILE;
        }
        upgradeAcks.clear();
        // Set before it runs: the thread ends as soon as it is no longer upgradeThread.
        upgradeThread = newThread("uavsdk-upgrade", () -> runUpgrade(data));
        upgradeThread.start();
        return 0;
    }

    /** Stops sending the package and tells the drone; later answers are not reported. */
    public synchronized void stopUpgrade() {
        Thread t = upgradeThread;
        upgradeThread = null;
        if (t != null) {
            t.interrupt();
            send(new byte[] {'Z'});
        }
    }

    /** Sends the SSID and waits (at most about 1 s) for the drone's code. */
    public int setWifiSsid(String ssid) {
        if (!linking) {
            return ERR_NOT_CONNECTED;
        }
        byte[] b = ssid.getBytes(StandardCharsets.UTF_8);
        ssidReplies.clear();
        for (int i = 0; i < 2; i++) {
            send(packet('W', b.length).put(b).array());
            try {
                Integer code = ssidReplies.poll(REPLY_MS, TimeUnit.MILLISECONDS);
                if (code != null) {
                    return code;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        return ERR_TIMEOUT;
    }

    private void runUpgrade(byte[] data) {
        int count = (data.length + CHUNK - 1) / CHUNK;
        boolean ok = exchange(packet('U', 8).putInt(data.length).putInt(count).array(), -1);
        for (int i = 0; ok && i < count; i++) {
            int n = Math.min(CHUNK, data.length - i * CHUNK);
            ok = exchange(packet('u', 4 + n).putInt(i).put(data, i * CHUNK, n).array(), i);
        }
        synchronized (this) {
            if (upgradeThread == Thread.currentThread()) {
                upgradeThread = null;
            }
        }
    }

    /** Sends one upgrade packet until the drone answers its index (3 tries); false ends it. */
    private boolean exchange(byte[] pkt, int index) {
        for (int tries = 0; tries < 3; tries++) {
            if (upgradeThread != Thread.currentThread()) {
                return false;
            }
            send(pkt);
            long end = System.currentTimeMillis() + REPLY_MS;
            try {
                for (long left = REPLY_MS; left > 0; left = end - System.currentTimeMillis()) {
                    int[] ack = upgradeAcks.poll(left, TimeUnit.MILLISECONDS);
                    if (ack != null && ack[0] == index) {
                        return ack[1] >= 0;
                    }
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
        Listener l = listener;
        if (l != null && upgradeThread == Thread.currentThread()) {
            l.onUpgrade(ERR_TIMEOUT, 0);
        }
        return false;
    }

    private void tickLoop(DatagramSocket s) {
        long lastHello = 0;
        while (socket == s) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            if (linking && now - lastHello >= HELLO_MS) {
                lastHello = now;
                send(new byte[] {'H'});
            }
            if (answered && now - lastAnswer > LOST_MS) {
                answered = false;
                Listener l = listener;
                if (l != null) {
                    l.onLinkLost();
                }
            }
        }
    }

    private void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                return;
            }
            Listener l = listener;
            if (p.getLength() < 1 || l == null || !linking) {
                continue;
            }
            try {
                handle(ByteBuffer.wrap(buf, 1, p.getLength() - 1).slice(), buf[0], l);
            } catch (RuntimeException e) {
                // A short or malformed packet is dropped.
            }
        }
    }

    private void handle(ByteBuffer b, byte type, Listener l) {
        switch (type) {
        case 'h':
            answered = true;
            lastAnswer = System.currentTimeMillis();
            l.onStatus(b.get() & 0xff, b.get() & 0xff, b.get() & 0xff);
            break;
        case 'v':
            onFragment(b, l);
            break;
        case 'd':
            l.onData(rest(b));
            break;
        case 'j':
            int jsonType = b.get();
            l.onCommand(jsonType, new String(rest(b), StandardCharsets.UTF_8));
            break;
        case 't':
            l.onTrack(b.getInt(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
            break;
        case 'e':
            l.onEvent(b.get());
            break;
        case 'g':
            int status = b.get();
            int index = b.getInt();
            float progress = b.getFloat();
            if (upgradeThread != null) {
                upgradeAcks.offer(new int[] {index, status});
                l.onUpgrade(status, progress);
            }
            break;
        case 'w':
            ssidReplies.offer(b.getInt());
            break;
        }
    }

    private void onFragment(ByteBuffer b, Listener l) {
        int type = b.get();
        int num = b.getInt();
        int index = b.getShort() & 0xffff;
        int count = b.getShort() & 0xffff;
        int w = b.getShort() & 0xffff;
        int h = b.getShort() & 0xffff;
        if (num != asmNum) {
            asmNum = num;
            asmParts = new byte[count][];
            asmGot = 0;
        }
        if (asmParts == null || index >= asmParts.length || asmParts[index] != null) {
            return;
        }
        asmParts[index] = rest(b);
        if (++asmGot < asmParts.length) {
            return;
        }
        int size = 0;
        for (byte[] part : asmParts) {
            size += part.length;
        }
        ByteBuffer frame = ByteBuffer.allocate(size);
        for (byte[] part : asmParts) {
            frame.put(part);
        }
        asmParts = null;
        l.onFrame(type, w, h, num, frame.array());
    }

    private static byte[] rest(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    private static ByteBuffer packet(char type, int size) {
        return ByteBuffer.allocate(1 + size).put((byte) type);
    }

    private void send(byte[] pkt) {
        DatagramSocket s = socket;
        InetSocketAddress t = target;
        if (s == null || t == null) {
            return;
        }
        try {
            s.send(new DatagramPacket(pkt, pkt.length, t));
        } catch (IOException e) {
            // The drone is not there; the keep-alive keeps trying.
        }
    }

    private static Thread newThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
