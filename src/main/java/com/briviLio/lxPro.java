/*
 * Stores the signature text and gathers static helpers: the frame record, a monotonic millisecond
 * clock, a lookup from result code to text, and the fixed key names of command messages, each
 * returned by a static method rather than held in a field.
 */
package com.briviLio;

/**
 * The app's library base: holds the signature string it was built with, the frame record the
 * link hands on, and the keys of the SDK's JSON command messages.
 */
public class lxPro {

    /** The signature given at construction; kept as it is, nothing is decoded. */
    protected final String sig;

    public lxPro(String sig) {
        this.sig = sig;
    }

    /**
     * One picture from the drone: W x H pixels, FrameType 1 = JPEG bytes, 2 = YUV420p planes,
     * FrameNum counts the drone's frames.
     */
    public static class lgFrameInFo {
        public int W;
        public int H;
        public int FrameType;
        public byte[] FrameBuf;
        public int FrameNum;
    }

    /** Milliseconds of a monotonic clock, for timing. */
    public static long SystemTimeMs() {
        // nanoTime has no fixed origin, so only the difference between two calls means anything: a
        // later call minus an earlier one gives the elapsed time, cut down to whole milliseconds.
        return System.nanoTime() / 1000000L;
    }

    /** The text for an SDK result code; 0 and above are success. */
    public static String GetEidInFo(int code) {
        // Any non-negative code, for example 0 or 5, counts as success.
        if (code >= 0) {
            return "OK";
        }
        switch (code) {
        case -1:
            return "Not connected";
        case -2:
            return "File not found";
        case -3:
            return "Invalid parameter";
        case -4:
            return "Timed out";
        case -5:
            return "Not supported";
        case -6:
            return "Busy";
        // Codes outside -1..-6 keep their number in the text, so -9 gives "Unknown error -9".
        default:
            return "Unknown error " + code;
        }
    }

    /** Every command message is a JSON object whose keyCmd() entry says which command it is. */
    public static class lxCmd {
        public static String keyCmd() {
            return "cmd";
        }
    }

    /** Device callback message: the drone's photo and record buttons. */
    public static class lgDevCbk {
        public static int getKId() {
            return 1;
        }

        /** Present when the photo button was pressed. */
        public static String keyDevCbkPic() {
            return "pic";
        }

        /** The record flag: 1 recording, 0 not. */
        public static String keyDevCbkRec() {
            return "rec";
        }
    }

    /** String-setting message (the drone's answer to a text setting). */
    public static class lgStrSet {
        public static int getKId() {
            return 2;
        }
    }
}
