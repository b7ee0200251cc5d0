/*
 * Holds PalmBox, a mutable frame-relative rectangle; the outer class has no state or methods.
 */
package unnamed;

/**
 * Boxes of the drone's palm and person tracking.
 */
public class PalmTracker {

    /** A box in 0..1 fractions of the frame, (0,0) top left. */
    public static class PalmBox {
        /**
         * The fields are public and are not checked against each other.
         */
        public float left;
        public float top;
        public float right;
        public float bottom;

        public PalmBox(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
