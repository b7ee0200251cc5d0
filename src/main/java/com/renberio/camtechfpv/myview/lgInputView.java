/*
 * Wraps one EditText that fills the view and offers setup and getText around it; the text size
 * follows the view's height each time the size changes.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A one-line text field filling this view, its text sized from the view's height.
 */
public class lgInputView extends FrameLayout {

    public enum InputType {
        /** Plain text, one line. */
        TEXT
    }

    private final EditText editText;

    public lgInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(0xFF999999);
        editText.setBackgroundColor(0xFF222222);
        // With no padding, the 40% text size is measured against the whole height.
        editText.setPadding(0, 0, 0, 0);
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setup(InputType type, String text, String hint) {
        // Any other type leaves the EditText's input type unchanged.
        if (type == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
        editText.setText(text);
        editText.setHint(hint);
    }

    /** The text typed so far, never null. */
    public String getText() {
        return editText.getText().toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text is 40% of the height in pixels, so a 100 px tall field gets 40 px text; pixel units
        // ignore the user's font scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.4f);
    }
}
