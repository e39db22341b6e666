package com.dralatra.android.fiveseconds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A GifImageView with a crop rectangle over the image: dragging inside it moves it, dragging near
 * an edge or corner resizes it. It starts as the shown image inset by a tenth on each side.
 */
public class CropImageView extends GifImageView {
	private final float touch = 24 * getResources().getDisplayMetrics().density;
	private final Paint shade = new Paint();
	private final Paint line = new Paint();
	private RectF rect;
	private boolean left, top, right, bottom, moving;
	private float lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(0x88000000);
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(touch / 12);
	}

	/**
	 * The crop rectangle in view pixels from the image's top-left corner, as a Rect holding
	 * (left, top, width, height): right is the width and bottom the height.
	 */
	public Rect crop(Context context) {
		RectF b = imageBounds();
		RectF r = cropRect();
		if (r == null || Math.round(r.width()) <= 0 || Math.round(r.height()) <= 0) {
			throw new IllegalArgumentException("no crop rectangle");
		}
		return new Rect(Math.round(r.left - b.left), Math.round(r.top - b.top), Math.round(r.width()), Math.round(r.height()));
	}

	// where the image is drawn in the view; null before it is loaded and laid out
	private RectF imageBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF b = new RectF(d.getBounds());
		getImageMatrix().mapRect(b);
		b.offset(getPaddingLeft(), getPaddingTop());
		return b.isEmpty() ? null : b;
	}

	private RectF cropRect() {
		RectF b = imageBounds();
		if (rect == null && b != null) {
			rect = new RectF(b);
			rect.inset(b.width() / 10, b.height() / 10);
		}
		return b == null ? null : rect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rect = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF r = cropRect();
		if (r == null) {
			return;
		}
		// darken the outside, then outline the rectangle
		canvas.drawRect(0, 0, getWidth(), r.top, shade);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shade);
		canvas.drawRect(0, r.top, r.left, r.bottom, shade);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shade);
		canvas.drawRect(r, line);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RectF r = cropRect();
		if (r == null) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (x < r.left - touch || x > r.right + touch || y < r.top - touch || y > r.bottom + touch) {
				return false;
			}
			// grab the nearer of two edges within reach; no edge in reach moves the rectangle
			left = Math.abs(x - r.left) < touch && Math.abs(x - r.left) <= Math.abs(x - r.right);
			right = !left && Math.abs(x - r.right) < touch;
			top = Math.abs(y - r.top) < touch && Math.abs(y - r.top) <= Math.abs(y - r.bottom);
			bottom = !top && Math.abs(y - r.bottom) < touch;
			moving = !(left || right || top || bottom);
			break;
		case MotionEvent.ACTION_MOVE:
			RectF b = imageBounds();
			float dx = x - lastX, dy = y - lastY;
			if (moving) {
				r.offset(clamp(dx, b.left - r.left, b.right - r.right), clamp(dy, b.top - r.top, b.bottom - r.bottom));
			}
			if (left) {
				r.left = clamp(r.left + dx, b.left, r.right - touch);
			}
			if (right) {
				r.right = clamp(r.right + dx, r.left + touch, b.right);
			}
			if (top) {
				r.top = clamp(r.top + dy, b.top, r.bottom - touch);
			}
			if (bottom) {
				r.bottom = clamp(r.bottom + dy, r.top + touch, b.bottom);
			}
			invalidate();
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}
}
