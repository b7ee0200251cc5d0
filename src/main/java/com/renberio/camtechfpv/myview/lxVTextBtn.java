/*
 * A FrameLayout with an ImageView stacked above a TextView, measured and laid out by hand.
 * onMeasure splits the measured height by imgFraction and sizes the text to 60% of its share, and
 * onLayout puts the text directly under the image. setChecked is the only place the image and
 * colour are chosen, and setup reapplies it after storing new resources. A click on the frame goes
 * to listener.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A button with an image above a text. setImgSel gives the image's share of the height; the
 * checked state picks the selected image and text colour (and the view's selected state).
 */
public class lxVTextBtn extends FrameLayout {

    public interface OnBtnClickListener {
        void onBtnClick(lxVTextBtn btn);
    }

    public OnBtnClickListener listener = null;

    private final ImageView imageView;
    private final TextView textView;
    /**
     * A resource id of 0 means none; setChecked then keeps whatever image was shown before.
     */
    private int imgNor = 0, imgSel = 0;
    private int colorNor = 0xFFFFFFFF, colorSel = 0xFFFFFFFF;
    private float imgFraction = 0.5f;
    private boolean checked = false;

    public lxVTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        addView(textView);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBtnClick(lxVTextBtn.this);
            }
        });
    }

    public void setup(int imgNor, int imgSel, String text, int colorNor, int colorSel) {
        this.imgNor = imgNor;
        this.imgSel = imgSel;
        this.colorNor = colorNor;
        this.colorSel = colorSel;
        textView.setText(text);
        // Reapplies the current checked state so new images and colours show at once.
        setChecked(checked);
    }

    /** The image's share of the height (0..1); the text gets the rest. */
    public void setImgSel(float fraction) {
        imgFraction = Math.max(0f, Math.min(1f, fraction));
        // The split is only applied in onMeasure, so a new layout pass is needed.
        requestLayout();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        int img = checked ? imgSel : imgNor;
        // setImageResource is not called for 0, so an unset selected or normal image leaves the
        // previous one showing.
        if (img != 0) {
            imageView.setImageResource(img);
        }
        textView.setTextColor(checked ? colorSel : colorNor);
        // Mirrors checked into the view's selected state, so selector drawables follow it.
        setSelected(checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Example: h 100 and imgFraction 0.5 give imgH 50, textH 50, and a 30 px text size; the
        // int cast rounds the image share down.
        int imgH = (int) (h * imgFraction);
        int textH = h - imgH;
        float size = textH * 0.6f;
        // setTextSize requests a new layout, so it is called only when the size differs, to stop
        // each measure from triggering another.
        if (size > 0 && textView.getTextSize() != size) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        // Both children are measured again at the full width and exactly their share of the
        // height, replacing the sizes super.onMeasure gave them.
        imageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imgH, MeasureSpec.EXACTLY));
        textView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textH, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int imgH = imageView.getMeasuredHeight();
        // Coordinates are relative to this view; the image fills the top and the text takes the
        // band right below it.
        imageView.layout(0, 0, w, imgH);
        textView.layout(0, imgH, w, imgH + textView.getMeasuredHeight());
    }
}
