/*
 * Stand-in for the IndicatorSeekBar library, which no registry here serves: a SeekBar with float
 * setters and an indicator above the thumb showing its progress through a format in which
 * "${PROGRESS}" stands for the value. Its listener hears only the user's moves.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String indicatorTextFormat = "${PROGRESS}";

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        // room above the bar for the indicator
        setPadding(getPaddingLeft(), getPaddingTop() + (int) (paint.getTextSize() * 1.5f), getPaddingRight(), getPaddingBottom());
    }

    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onSeeking(new SeekParams(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public void setMin(float min) {
        setMin(Math.round(min));
    }

    public void setMax(float max) {
        setMax(Math.round(max));
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int range = Math.max(1, getMax() - getMin());
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (getProgress() - getMin()) / (float) range;
        canvas.drawText(indicatorTextFormat.replace("${PROGRESS}", String.valueOf(getProgress())), x, paint.getTextSize(), paint);
    }
}
