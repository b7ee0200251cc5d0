package unnamed;

/**
 * Builds the 8-byte control frame: header 0x66, aileron, elevator, throttle, rudder, flags, the
 * XOR of bytes 1..5, tail 0x99. The control screen fills the public fields before each build.
 */
public class CommandBuilder {

    private static final int FLAG_UP = 0x01;
    private static final int FLAG_DOWN = 0x02;
    private static final int FLAG_STOP = 0x04;
    private static final int FLAG_ROLL = 0x08;
    private static final int FLAG_HEADLESS = 0x10;
    private static final int FLAG_GYRO_CHECK = 0x20;
    private static final int FLAG_HL = 0x40;
    private static final int FLAG_BACK = 0x80;

    // Stick half-range per speed level (the 30/60/100 icons).
    private static final float[] SPEED_SCALE = {0.3f, 0.6f, 1.0f};

    /** Sticks, 0..1 with 0.5 at centre (1 = right / up). */
    public float trSliderX = 0.5f, trSliderY = 0.5f, eaSliderX = 0.5f, eaSliderY = 0.5f;
    /** Trims, 0..1 with 0.5 at centre. */
    public float tTuningV = 0.5f, rTuningV = 0.5f, aTuningV = 0.5f, eTuningV = 0.5f;
    public boolean upBtn, downBtn, stopBtn, rollBtn, backBtn, headlessBtn, gyoCheckBtn, hlBtn;
    /** 0..2: 30, 60 or 100 percent of the stick range for aileron, elevator and rudder. */
    public int speedBtn;
    /** Auto values drive the sticks; the speed limit is not applied. */
    public boolean handFlow, following;

    /** The frame for the current fields. */
    public byte[] buildActive() {
        // An out-of-range speedBtn falls to the nearest level; 5 uses level 2 and -1 uses level 0.
        final int level = Math.max(0, Math.min(SPEED_SCALE.length - 1, speedBtn));
        // Auto modes get the full 127. Otherwise, for example, level 0 gives 127 × 0.3 = 38.1.
        final float half = handFlow || following ? 127f : 127f * SPEED_SCALE[level];
        int flags = 0;
        if (upBtn) flags |= FLAG_UP;
        if (downBtn) flags |= FLAG_DOWN;
        if (stopBtn) flags |= FLAG_STOP;
        if (rollBtn) flags |= FLAG_ROLL;
        if (headlessBtn) flags |= FLAG_HEADLESS;
        if (gyoCheckBtn) flags |= FLAG_GYRO_CHECK;
        if (hlBtn) flags |= FLAG_HL;
        if (backBtn) flags |= FLAG_BACK;
        // buildActive turns the public fields into a new frame on every call. axis maps each stick
        // and trim to a byte around 0x80, using a half-range chosen by the speed level or the auto
        // flags. The buttons OR into the flag byte, and checksum fills byte 6 last. buildIdle
        // returns a fixed centred frame, while applyRollX and applyRollY rewrite one axis of an
        // existing frame.
        final byte[] frame = new byte[]{0x66,
                axis(eaSliderX, aTuningV, half),
                axis(eaSliderY, eTuningV, half),
                axis(trSliderY, tTuningV, 127f),
                axis(trSliderX, rTuningV, half),
                (byte) flags, 0, (byte) 0x99};
        // Filled after the array exists, because the checksum covers bytes 1..5.
        frame[6] = checksum(frame);
        return frame;
    }

    /** The centred frame with the altitude-hold flag. */
    public byte[] buildIdle() {
        // Each axis is 0x80, the byte axis() gives for a centred stick and trim.
        final byte[] frame = new byte[]{0x66, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                FLAG_HL, 0, (byte) 0x99};
        frame[6] = checksum(frame);
        return frame;
    }

    /** Sets the aileron byte to value and fixes the checksum; only when ready != 0. */
    public void applyRollX(byte[] frame, byte value, int ready) {
        patch(frame, 1, value, ready);
    }

    /** Sets the elevator byte to value and fixes the checksum; only when ready != 0. */
    public void applyRollY(byte[] frame, byte value, int ready) {
        patch(frame, 2, value, ready);
    }

    private static void patch(byte[] frame, int index, byte value, int ready) {
        // Does nothing when ready is 0, or for a null frame or one shorter than 8 bytes.
        if (ready == 0 || frame == null || frame.length < 8) return;
        frame[index] = value;
        frame[6] = checksum(frame);
    }

    private static byte axis(float stick, float trim, float half) {
        // Example: stick 1, trim 0.5, half 127 give 128 + 127 = 255, and stick 0 gives 1. A trim
        // at either end shifts by ±32. After clamping to 0..255, the byte cast keeps the bits, so
        // values over 127 become negative Java bytes.
        final int v = Math.round(0x80 + (stick - 0.5f) * 2f * half + (trim - 0.5f) * 64f);
        return (byte) Math.max(0, Math.min(255, v));
    }

    private static byte checksum(byte[] frame) {
        int x = 0;
        // Bytes are sign-extended to int, but their low 8 bits XOR the same way, and the byte cast
        // keeps only those.
        for (int i = 1; i <= 5; i++) x ^= frame[i];
        return (byte) x;
    }
}
