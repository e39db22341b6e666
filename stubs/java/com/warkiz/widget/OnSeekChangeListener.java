/*
 * Stand-in for the IndicatorSeekBar library, which no registry here serves: what the seek bar
 * tells its listener.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /** The user moved the bar. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
