/*
 * Switches its image between two resources according to selection and pressing; every change of
 * images, selection or pressed state goes through updateImage.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image button with a normal and a selected image. A toggle button (preUpdown) shows the selected
 * image while it is selected; a push button shows it while the finger is down.
 */
public class lxBtn extends ImageView {

    private boolean preUpdown = false;
    private int imgNor = 0;
    private int imgSel = 0;
    /**
     * The button's own selection flag, read by getSel and updateImage.
     */
    private boolean selected = false;

    public lxBtn(Context context) {
        super(context);
        setClickable(true);
    }

    /**
     * stretch fills the whole button with the image, otherwise it keeps its aspect and is
     * centred. preUpdown makes the button a toggle whose image follows setSel.
     */
    public void setImgs(boolean stretch, boolean preUpdown, int imgNor, int imgSel) {
        this.preUpdown = preUpdown;
        this.imgNor = imgNor;
        this.imgSel = imgSel;
        setScaleType(stretch ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
        updateImage();
    }

    public void setSel(boolean sel) {
        selected = sel;
        updateImage();
    }

    public boolean getSel() {
        return selected;
    }

    public void toggle() {
        setSel(!selected);
    }

    /** Enables or disables taps; a disabled button is dimmed. */
    public void setEnable(boolean enable) {
        setEnabled(enable);
        setAlpha(enable ? 1.0f : 0.4f);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The framework calls setPressed as the finger goes down and up, so a push button's image
        // follows the finger.
        super.setPressed(pressed);
        updateImage();
    }

    private void updateImage() {
        // A push button that is also set selected keeps the selected image after the finger lifts.
        final boolean showSel = preUpdown ? selected : (selected || isPressed());
        final int id = showSel ? imgSel : imgNor;
        // Resource id 0 means no image was given, so the current image stays, as it does before
        // setImgs is called.
        if (id != 0) setImageResource(id);
    }
}
