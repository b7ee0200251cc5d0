/*
 * Holds the drone's last status answer as three volatile ints plus an upgrade state. update stores
 * a new answer and reports whether any of the three values moved, and the bit constants are read
 * back through has.
 */
package unnamed;

/**
 * The connected drone as DeviceManager's callbacks hand it on: what its last status answer
 * said and how its firmware upgrade stands.
 */
public class UpgradePackage {

    /** Drone events: Ed = the busy operation ended, Dis = the drone reports a disconnect. */
    public enum Event {
        Ed, Dis
    }

    /** Firmware upgrade state. */
    public enum State {
        Idle, Upgrading, Done, Failed
    }

    // Status flag bits of the drone's answer (see UAVSDK).
    static final int LINKED = 1, READY = 2, ROTATED = 4, UPGRADE = 8, FLIPS = 16, FLAG = 32;

    /**
     * Written by update and read through has and isRotated; volatile, so a thread other than the
     * writer sees each new value without locking.
     */
    volatile int flags;
    volatile int flips;
    volatile int mode;
    volatile State state = State.Idle;

    /** Takes a status answer; true when it differs from the one before. */
    boolean update(int flags, int flips, int mode) {
        // All three are compared before any is overwritten; the fields start at 0, so a first
        // answer of all zeros reports no change.
        boolean changed = flags != this.flags || flips != this.flips || mode != this.mode;
        this.flags = flags;
        this.flips = flips;
        this.mode = mode;
        return changed;
    }

    /**
     * True when any bit of the mask is set, so has(LINKED | READY) already holds when only LINKED
     * is set.
     */
    boolean has(int bit) {
        return (flags & bit) != 0;
    }

    /** True when the drone sends its picture turned by 90 degrees. */
    public boolean isRotated() {
        return has(ROTATED);
    }

    /** Clears the upgrade state after the drone's ended event. */
    public void reset() {
        state = State.Idle;
    }
}
