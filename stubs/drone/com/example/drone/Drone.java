package com.example.drone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FPV drone (its Wi-Fi camera and flight link), a plain JDK program on
 * loopback that the app's UAVSDK stand-in talks to; the protocol is described at the top of
 * stubs/main/com/example/sdk/UAVSDK.java.
 *
 * Run: java stubs/drone/com/example/drone/Drone.java [--port N] [--fps N] [--flip N] [--mode N]
 *      [--rotated] [--unlinked] [--not-ready] [--no-upgrade] [pictures...]
 * Pictures are JPEG files, or YUV420p files named with their size (e.g. x_320x240.yuv); they are
 * sent round and round while the app's session is on. Lines typed on the standard input:
 *   data 00 71              a data packet in hex
 *   json {"cmd":1,"pic":1}  a JSON command message (type 0)
 *   track 200 .1 .2 .3 .4   a tracking event: type, left, top, right, bottom
 *   busy | ended | disconnect
 *   set linked|ready|rotated|upgrade|flag|stall 0/1, set flip N (reported from then on), set mode N
 *   (stall: firmware chunks go unanswered)
 * Every message received is printed; a control frame (66, aileron, elevator, throttle, rudder,
 * flags, XOR of bytes 1..5, 99) as e.g. "CTRL ail=128 ele=128 thr=128 rud=128 flags=hl checksum=ok",
 * eight zero bytes as "CTRL zero".
 */
public class Drone {

    public static final int DEFAULT_PORT = 50600;
    private static final int FRAGMENT = 1400;
    private static final String[] FLAG_NAMES = {"up", "down", "stop", "roll", "headless", "gyro", "hl", "back"};

    public volatile boolean linked = true, ready = true, rotated = false, upgrade = true;
    public volatile boolean flipsReported = false, flag = false;
    /** While set, firmware chunks are not answered (a stalled upgrade). */
    public volatile boolean stall = false;
    public volatile int flips = 0, mode = 1, fps = 10;
    /** Every line printed, for tests. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final int wantedPort;
    private final List<int[]> sizes = new ArrayList<>();
    private final List<byte[]> pictures = new ArrayList<>();
    private volatile DatagramSocket socket;
    private volatile SocketAddress app;
    private volatile boolean session = false;
    private ByteArrayOutputStream firmware = null;
    private int firmwareSize = 0;
    private int nextChunk = 0;

    /** Port 0 takes a free one; each file is a JPEG or a YUV420p file named NAME_WxH.yuv. */
    public Drone(int port, String... files) throws IOException {
        wantedPort = port;
        Pattern yuv = Pattern.compile("_(\\d+)x(\\d+)\\.yuv$", Pattern.CASE_INSENSITIVE);
        for (String f : files) {
            byte[] data = Files.readAllBytes(Paths.get(f));
            Matcher m = yuv.matcher(f);
            sizes.add(m.find() ? new int[] {2, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))}
                    : jpegSize(data));
            pictures.add(data);
        }
    }

    public Drone start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort));
        thread(this::receiveLoop);
        thread(this::streamLoop);
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "drone");
        t.setDaemon(true);
        t.start();
    }

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(buf[0], ByteBuffer.wrap(buf, 1, p.getLength() - 1).slice(), p.getSocketAddress());
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                print("BAD packet " + e);
            }
        }
    }

    private void handle(byte type, ByteBuffer b, SocketAddress from) {
        switch (type) {
        case 'H':
            if (!from.equals(app)) {
                app = from;
                print("LINK " + from);
            }
            sendStatus();
            break;
        case 'B':
            app = null;
            session = false;
            print("BYE");
            break;
        case 'C':
            print(decode(rest(b)));
            break;
        case 'S':
            session = b.get() != 0;
            print("SESSION " + (session ? "start" : "stop"));
            break;
        case 'F':
            flag = b.get() != 0;
            print("FLAG " + (flag ? 1 : 0));
            sendStatus();
            break;
        case 'E':
            print("CAMERA " + b.getInt());
            break;
        case 'R':
            print("RECORD " + b.get());
            break;
        case 'Q':
            print("QR " + b.getInt() + " " + b.getInt() + " " + b.getInt() + " " + b.getInt());
            break;
        case 'P':
            print(String.format(Locale.ENGLISH, "FOLLOW %.2f %.2f", b.getFloat(), b.getFloat()));
            break;
        case 'X':
            print("FOLLOW cancel");
            break;
        case 'U':
            upgradeStart(b.getInt());
            break;
        case 'u':
            upgradeChunk(b.getInt(), rest(b));
            break;
        case 'Z':
            firmware = null;
            print("UPGRADE abort");
            break;
        case 'W':
            byte[] ssid = rest(b);
            boolean ok = ssid.length >= 1 && ssid.length <= 32;
            print("SSID " + (ok ? "set " : "refused ") + new String(ssid, StandardCharsets.UTF_8));
            send(ByteBuffer.allocate(5).put((byte) 'w').putInt(ok ? 0 : -3).array());
            break;
        default:
            print("UNKNOWN " + (char) type);
        }
    }

    private void upgradeStart(int size) {
        if (!upgrade) {
            print("UPGRADE refused");
            sendUpgrade(-5, -1, 0);
            return;
        }
        firmware = new ByteArrayOutputStream();
        firmwareSize = size;
        nextChunk = 0;
        print("UPGRADE start " + size + " bytes");
        sendUpgrade(0, -1, 0);
    }

    private void upgradeChunk(int index, byte[] data) {
        if (firmware == null || stall) {
            return;
        }
        // A repeated chunk (its answer was lost) is answered again, not stored twice.
        if (index == nextChunk) {
            firmware.write(data, 0, data.length);
            nextChunk++;
        }
        boolean done = firmware.size() >= firmwareSize;
        sendUpgrade(done ? 2 : 1, index, firmwareSize == 0 ? 1f : firmware.size() / (float) firmwareSize);
        if (done) {
            print("UPGRADE done " + firmware.size() + " bytes");
            firmware = null;
        }
    }

    private void sendUpgrade(int status, int index, float progress) {
        send(ByteBuffer.allocate(10).put((byte) 'g').put((byte) status).putInt(index).putFloat(progress).array());
    }

    /** A control frame decoded (flag bits up, down, stop, roll, headless, gyro, hl, back); others in hex. */
    static String decode(byte[] f) {
        if (f.length == 8 && f[0] == 0x66 && (f[7] & 0xff) == 0x99) {
            int x = 0;
            for (int i = 1; i <= 5; i++) {
                x ^= f[i];
            }
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                if ((f[5] & (1 << i)) != 0) {
                    names.add(FLAG_NAMES[i]);
                }
            }
            return String.format(Locale.ENGLISH, "CTRL ail=%d ele=%d thr=%d rud=%d flags=%s checksum=%s",
                    f[1] & 0xff, f[2] & 0xff, f[3] & 0xff, f[4] & 0xff,
                    names.isEmpty() ? "-" : String.join("+", names), (byte) x == f[6] ? "ok" : "BAD");
        }
        boolean zero = f.length == 8;
        for (byte v : f) {
            zero &= v == 0;
        }
        return zero ? "CTRL zero" : "DATA " + hex(f);
    }

    /** Handles one typed line (the same as typing it on the standard input). */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
            case "data":
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write('d');
                for (int i = 1; i < w.length; i++) {
                    out.write(Integer.parseInt(w[i], 16));
                }
                send(out.toByteArray());
                break;
            case "json":
                byte[] text = line.trim().substring(4).trim().getBytes(StandardCharsets.UTF_8);
                send(ByteBuffer.allocate(2 + text.length).put((byte) 'j').put((byte) 0).put(text).array());
                break;
            case "track":
                ByteBuffer t = ByteBuffer.allocate(21).put((byte) 't').putInt(Integer.parseInt(w[1]));
                for (int i = 2; i < 6; i++) {
                    t.putFloat(Float.parseFloat(w[i]));
                }
                send(t.array());
                break;
            case "busy":
                send(new byte[] {'d', 1, 'i'});
                break;
            case "ended":
                send(new byte[] {'e', 1});
                break;
            case "disconnect":
                send(new byte[] {'e', 2});
                break;
            case "set":
                set(w[1], Integer.parseInt(w[2]));
                sendStatus();
                break;
            default:
                print("commands: data HEX.. | json TEXT | track TYPE L T R B | busy | ended | disconnect | set KEY N");
                return;
            }
            print((app != null ? "SENT " : "no app linked: ") + line.trim());
        } catch (RuntimeException e) {
            print("BAD command " + line.trim());
        }
    }

    private void set(String key, int v) {
        switch (key) {
        case "linked": linked = v != 0; break;
        case "ready": ready = v != 0; break;
        case "rotated": rotated = v != 0; break;
        case "upgrade": upgrade = v != 0; break;
        case "flag": flag = v != 0; break;
        case "flip": flips = v; flipsReported = true; break;
        case "mode": mode = v; break;
        case "stall": stall = v != 0; break;
        default: throw new IllegalArgumentException(key);
        }
    }

    private void sendStatus() {
        int f = (linked ? 1 : 0) | (ready ? 2 : 0) | (rotated ? 4 : 0) | (upgrade ? 8 : 0)
                | (flipsReported ? 16 : 0) | (flag ? 32 : 0);
        send(new byte[] {'h', (byte) f, (byte) flips, (byte) mode});
    }

    private void send(byte[] pkt) {
        SocketAddress to = app;
        if (to == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(pkt, pkt.length, to));
        } catch (IOException e) {
            print("send failed " + e.getMessage());
        }
    }

    private void streamLoop() {
        int num = 0;
        while (!socket.isClosed()) {
            try {
                Thread.sleep(1000 / Math.max(1, fps));
            } catch (InterruptedException e) {
                return;
            }
            if (session && app != null && !pictures.isEmpty()) {
                int i = num % pictures.size();
                sendPicture(num++, sizes.get(i), pictures.get(i));
            }
        }
    }

    private void sendPicture(int num, int[] size, byte[] data) {
        int count = Math.max(1, (data.length + FRAGMENT - 1) / FRAGMENT);
        for (int i = 0; i < count; i++) {
            int n = Math.min(FRAGMENT, data.length - i * FRAGMENT);
            send(ByteBuffer.allocate(14 + n).put((byte) 'v').put((byte) size[0]).putInt(num)
                    .putShort((short) i).putShort((short) count).putShort((short) size[1])
                    .putShort((short) size[2]).put(data, i * FRAGMENT, n).array());
        }
    }

    /** {1, width, height} from the JPEG's start-of-frame segment. */
    static int[] jpegSize(byte[] d) {
        int i = 2;
        while (i + 8 < d.length) {
            int m = d[i + 1] & 0xff;
            if ((d[i] & 0xff) != 0xff) {
                i++;
            } else if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                return new int[] {1, u16(d, i + 7), u16(d, i + 5)};
            } else {
                i += 2 + u16(d, i + 2);
            }
        }
        return new int[] {1, 0, 0};
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xff) << 8 | (d[i + 1] & 0xff);
    }

    private static byte[] rest(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) {
            s.append(String.format("%02x ", v & 0xff));
        }
        return s.toString().trim();
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        List<String> files = new ArrayList<>();
        List<String[]> sets = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--fps": sets.add(new String[] {"fps", args[++i]}); break;
            case "--flip": sets.add(new String[] {"flip", args[++i]}); break;
            case "--mode": sets.add(new String[] {"mode", args[++i]}); break;
            case "--rotated": sets.add(new String[] {"rotated", "1"}); break;
            case "--unlinked": sets.add(new String[] {"linked", "0"}); break;
            case "--not-ready": sets.add(new String[] {"ready", "0"}); break;
            case "--no-upgrade": sets.add(new String[] {"upgrade", "0"}); break;
            default: files.add(args[i]);
            }
        }
        Drone drone = new Drone(port, files.toArray(new String[0]));
        for (String[] s : sets) {
            if (s[0].equals("fps")) {
                drone.fps = Integer.parseInt(s[1]);
            } else {
                drone.set(s[0], Integer.parseInt(s[1]));
            }
        }
        drone.start();
        System.out.println("drone on 127.0.0.1:" + drone.port() + ", " + files.size() + " pictures");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                drone.command(line);
            }
        }
        // Input closed: keep answering until killed.
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
