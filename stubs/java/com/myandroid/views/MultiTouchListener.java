/*
 * Stand-in for the touch handler of a multi-touch sticker library, which no registry here serves:
 * one finger drags the view (its translation), two fingers pinch-scale it (its scale, never below
 * minimumScale).
 */
package com.myandroid.views;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {
    public float minimumScale = 0.5f;

    private float lastX;
    private float lastY;
    private float lastSpacing;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mark(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mark(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    float scale = Math.max(minimumScale, view.getScaleX() * spacing / lastSpacing);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    lastSpacing = spacing;
                } else {
                    // screen coordinates: the view's own ones move with it
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        return true;
    }

    /** Starts the gesture again from the fingers that stay down (all but the one at index up). */
    private void mark(MotionEvent event, int up) {
        int first = up == 0 ? 1 : 0;
        lastX = event.getRawX(first);
        lastY = event.getRawY(first);
        if (event.getPointerCount() > 1) {
            lastSpacing = spacing(event);
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getRawX(0) - event.getRawX(1), event.getRawY(0) - event.getRawY(1));
    }
}
