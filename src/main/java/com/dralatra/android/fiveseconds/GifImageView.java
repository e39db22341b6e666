package com.dralatra.android.fiveseconds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.hzy.libnsgif.GifDecoder;
import com.hzy.libnsgif.IGifView;

/**
 * Shows an animated GIF. loadFromFile decodes the first frame at once; while animating, a
 * background thread decodes each next frame and hands it to the UI thread after the frame's own
 * delay, or after the duration set by setFramesDisplayDuration when that is above 0.
 */
public class GifImageView extends AppCompatImageView implements IGifView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GifDecoder decoder;
	private Bitmap frame;
	private int index, delay;
	private volatile Thread animator;
	private volatile long framesDisplayDuration;
	private ViewPager pager;

	// the pager's page holding this view, once out of sight, stops its animation; its fragment
	// starts it again when the page is shown
	private final Runnable stopIfHidden = new Runnable() {
		public void run() {
			View page = GifImageView.this;
			while (page.getParent() instanceof View && page.getParent() != pager) {
				page = (View) page.getParent();
			}
			if (pager != null && page.getParent() == pager && page.getWidth() > 0
					&& (page.getRight() <= pager.getScrollX() || page.getLeft() >= pager.getScrollX() + pager.getWidth())) {
				stopAnimation();
			}
		}
	};

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				stopIfHidden.run();
			}
		}
	};

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads and decodes the file's first frame and shows it; false when it is no readable GIF.
	 */
	public boolean loadFromFile(String path) {
		stopAnimation();
		GifDecoder d = new GifDecoder();
		boolean ok = d.load(path) && d.getFrameCount() > 0;
		if (ok) {
			delay = d.decodeFirstFrame();
			ok = d.getBitmap() != null;
		}
		decoder = ok ? d : null;
		index = 0;
		onLoadFinish(ok, ok ? d.getBitmap() : null);
		return ok;
	}

	@Override
	public void onLoadFinish(boolean isSuccess, Bitmap firstFrame) {
		frame = firstFrame;
		onRender();
	}

	@Override
	public void onRender() {
		setImageBitmap(frame);
	}

	public int getGifWidth() {
		return decoder == null ? 0 : decoder.getWidth();
	}

	public int getGifHeight() {
		return decoder == null ? 0 : decoder.getHeight();
	}

	public int getFrameCount() {
		return decoder == null ? 0 : decoder.getFrameCount();
	}

	/** The delay between frames in ms: the one set, or else the GIF's first one. */
	public int getDelay() {
		if (framesDisplayDuration > 0 || decoder == null) {
			return (int) framesDisplayDuration;
		}
		return delay;
	}

	public void setFramesDisplayDuration(long duration) {
		framesDisplayDuration = duration;
	}

	public long getFramesDisplayDuration() {
		return framesDisplayDuration;
	}

	public void setPager(ViewPager pager) {
		if (pager == this.pager) {
			return;
		}
		if (this.pager != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}
		this.pager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(pageListener);
		}
	}

	public boolean isAnimating() {
		return animator != null;
	}

	public void startAnimation() {
		if (decoder == null || animator != null) {
			return;
		}
		final GifDecoder d = decoder;
		final int from = index;
		animator = new Thread(new Runnable() {
			public void run() {
				animate(d, from);
			}
		}, "GifImageView");
		animator.start();
	}

	// on the animator thread
	private void animate(GifDecoder d, int i) {
		final Thread self = Thread.currentThread();
		try {
			while (animator == self) {
				long shown = SystemClock.uptimeMillis();
				long wait;
				final Bitmap next;
				// a thread just stopped may still be decoding with d
				synchronized (d) {
					// the shown frame i stays for its own delay (decodeFrame returns it at once
					// when i is the last decoded frame)
					wait = framesDisplayDuration > 0 ? framesDisplayDuration : d.decodeFrame(i);
					i = (i + 1) % d.getFrameCount();
					d.decodeFrame(i);
					next = d.getBitmap();
				}
				final int n = i;
				Thread.sleep(Math.max(0, shown + wait - SystemClock.uptimeMillis()));
				handler.post(new Runnable() {
					public void run() {
						if (animator == self) {
							index = n;
							frame = next;
							onRender();
						}
					}
				});
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	public void stopAnimation() {
		Thread t = animator;
		animator = null;
		if (t != null) {
			t.interrupt();
		}
	}

	/** Stops and forgets the GIF. */
	public void clear() {
		stopAnimation();
		decoder = null;
		frame = null;
		setImageDrawable(null);
	}
}
