/*
 * Stand-in for the IndicatorSeekBar library, which no registry here serves: the state passed to
 * OnSeekChangeListener.onSeeking.
 */
package com.warkiz.widget;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
