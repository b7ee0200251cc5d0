/*
 * Tests CommandBuilder's eight-byte control frames: 0x66, aileron, elevator, throttle, rudder, a
 * flag byte, the XOR of bytes 1 to 5, then 0x99. Each test sets the builder's fields (sliders,
 * trims, speed, buttons, follow) and checks the bytes from buildActive, buildIdle and the
 * applyRoll methods. assertFrameOk checks the framing and checksum that every built or patched
 * frame must keep.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The control frame rules of notes/FRAME.md. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CommandBuilderTest {

    private static int u(byte b) {
        return b & 0xff;
    }

    private static void assertFrameOk(byte[] f) {
        assertEquals(8, f.length);
        assertEquals(0x66, u(f[0]));
        assertEquals(0x99, u(f[7]));
        // Both sides are masked, because the XOR of signed bytes can come out negative.
        assertEquals(u((byte) (f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5])), u(f[6]));
    }

    @Test
    public void idleFrameIsTheFixedFrameAndCentredActiveMatchesIt() {
        byte[] idle = new CommandBuilder().buildIdle();
        // The checksum works out as 0x80^0x80^0x80^0x80^0x40 = 0x40. The flag 0x40 is bit 6, hlBtn
        // in the button order below, so a centred active frame with hlBtn set equals the idle
        // frame.
        assertArrayEquals(new byte[]{0x66, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x40, 0x40, (byte) 0x99}, idle);
        CommandBuilder b = new CommandBuilder();
        b.hlBtn = true;
        assertArrayEquals(idle, b.buildActive());
    }

    @Test
    public void speedLimitsAileronElevatorRudderButNotThrottle() {
        CommandBuilder b = new CommandBuilder();
        b.eaSliderX = 1f;
        b.eaSliderY = 0f;
        b.trSliderX = 1f;
        b.trSliderY = 1f;
        // Aileron and rudder move 38, 76 and 127 away from 128 at speeds 0, 1 and 2, and elevator
        // moves down by the same, reaching 1, not 0. Throttle stays 255 at every speed.
        int[][] expect = {{166, 90, 255, 166}, {204, 52, 255, 204}, {255, 1, 255, 255}};
        for (int speed = 0; speed < 3; speed++) {
            b.speedBtn = speed;
            byte[] f = b.buildActive();
            assertFrameOk(f);
            assertArrayEquals(expect[speed], new int[]{u(f[1]), u(f[2]), u(f[3]), u(f[4])});
        }
        b.speedBtn = 0;
        // With following set, speed 0 still gives full aileron.
        b.following = true;
        assertEquals(255, u(b.buildActive()[1]));
    }

    @Test
    public void trimsShiftTheirOwnAxisAndClamp() {
        CommandBuilder b = new CommandBuilder();
        // Trims from 0 to 1 shift their axis by -32 to +32 around 0.5. Here 33/64 gives +1, so
        // aileron is 129; 0 gives elevator 96; rudder 1 gives 160; throttle 255 + 32 clamps at
        // 255.
        b.aTuningV = 33f / 64f;
        b.eTuningV = 0f;
        b.rTuningV = 1f;
        b.tTuningV = 1f;
        b.trSliderY = 1f;
        byte[] f = b.buildActive();
        assertFrameOk(f);
        assertArrayEquals(new int[]{129, 96, 255, 160}, new int[]{u(f[1]), u(f[2]), u(f[3]), u(f[4])});
    }

    @Test
    public void eachButtonSetsItsFlagBit() {
        // The position in this array is the bit number, and the fields are set by name, so
        // renaming a field breaks the test at runtime.
        String[] order = {"upBtn", "downBtn", "stopBtn", "rollBtn", "headlessBtn", "gyoCheckBtn", "hlBtn", "backBtn"};
        CommandBuilder all = new CommandBuilder();
        for (int i = 0; i < order.length; i++) {
            CommandBuilder b = new CommandBuilder();
            ReflectionHelpers.setField(b, order[i], true);
            ReflectionHelpers.setField(all, order[i], true);
            byte[] f = b.buildActive();
            assertFrameOk(f);
            assertEquals(order[i], 1 << i, u(f[5]));
        }
        // All eight buttons together fill the flag byte.
        assertEquals(0xff, u(all.buildActive()[5]));
    }

    @Test
    public void rollPatchesOnlyAReadyFrame() {
        CommandBuilder b = new CommandBuilder();
        byte[] f = b.buildActive();
        // With the last argument 1, the roll values replace aileron and elevator, and the checksum
        // still comes out right afterwards.
        b.applyRollX(f, (byte) 0xff, 1);
        b.applyRollY(f, (byte) 0, 1);
        assertEquals(0xff, u(f[1]));
        assertEquals(0, u(f[2]));
        assertFrameOk(f);
        byte[] idle = b.buildIdle();
        // With the last argument 0, the idle frame is left unchanged.
        b.applyRollX(idle, (byte) 0xff, 0);
        b.applyRollY(idle, (byte) 0, 0);
        assertArrayEquals(b.buildIdle(), idle);
    }
}
