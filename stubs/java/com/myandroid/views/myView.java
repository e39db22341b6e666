/*
 * Stand-in for the sticker view of a multi-touch sticker library, which no registry here serves:
 * an ImageView that a MultiTouchListener moves and scales.
 */
package com.myandroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class myView extends ImageView {
    public myView(Context context) {
        super(context);
    }

    public myView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
