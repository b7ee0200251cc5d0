/*
 * An empty View subclass with no drawing or state of its own; it only passes the layout
 * constructor on.
 */
package com.lgProLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawing layer of the control layout. The control screen keeps it hidden.
 */
public class lxDrawView extends View {

    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
