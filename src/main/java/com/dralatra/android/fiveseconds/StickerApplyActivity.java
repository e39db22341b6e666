/*
 * Shows a GIF scaled to fit the screen, with a sticker from the app's assets on top that the user
 * can move and scale by touch. On save, a dialog sets keepOriginal and opens FrameSelectActivity
 * for a result. The frames it returns are stored in selectedFrames, and then StickerEncodeTask is
 * started with this activity. The public getters give access to the sizes, scale ratio and choices
 * gathered here.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.dralatra.android.fiveseconds.task.StickerEncodeTask;
import com.myandroid.views.MultiTouchListener;
import com.myandroid.views.myView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerApplyActivity extends BaseActivity {
	Dialog dialog;

	RelativeLayout layout;

	private String gifFileName;
	private GifImageView gifImageView;
	/**
	 * Stays -1 when the caller sends no "id" extra.
	 */
	private long originalGifId;

	/**
	 * Pixel size of the GIF's first frame as decoded by BitmapFactory.
	 */
	private float originalWidth;
	private float originalHeight;

	boolean shown;
	Bitmap stickerBitmap;
	String stickerFilename;

	public myView stickerView;
	boolean changed = false;

	/**
	 * Set by the save dialog: Yes makes it true and No makes it false; it is true before any
	 * choice.
	 */
	boolean keepOriginal = true;

	/**
	 * Size of the GIF on screen after it is fitted to the display.
	 */
	int imgWidth = 0;
	int imgHeight = 0;
	int stickerImgWidth = 0;
	int stickerImgHeight = 0;
	float trueRatio = 0;

	/**
	 * Indices of frames from the "selected" result extra; it stays empty until frame selection
	 * returns data.
	 */
	ArrayList<Integer> selectedFrames = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_apply);

		layout = (RelativeLayout) this.findViewById(R.id.sticker_layout);
		gifImageView = (GifImageView) this.findViewById(R.id.sticker_image_view);

		final Intent intent = getIntent();

		gifFileName = intent.getStringExtra("gifFilename");
		originalGifId = intent.getLongExtra("id", -1);
		stickerFilename = intent.getStringExtra("stickerFilename");

		if (gifFileName == null) {
			Toast.makeText(this, this.getApplicationContext().getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The sticker is read from the assets folder. If that fails, the error is logged,
		// stickerBitmap stays null and the sticker sizes stay 0.
		try (InputStream inputStream = getAssets().open(stickerFilename)) {

			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			stickerBitmap = BitmapFactory.decodeStream(bufferedInputStream);

			stickerImgHeight = stickerBitmap.getHeight();
			stickerImgWidth = stickerBitmap.getWidth();

		}catch (Exception ex) {
			Log.e("fiveseconds", ex.getMessage());
		}

		//   Create Sticker view
		stickerView = new myView(getApplicationContext());

		stickerView.setImageBitmap(stickerBitmap);

		MultiTouchListener multiTouchListener = new MultiTouchListener();
		multiTouchListener.minimumScale = .1f;

		stickerView.setOnTouchListener(multiTouchListener);

		// setup full screen layout to put stickers
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		//Load animated Gif
		gifImageView.loadFromFile(gifFileName);
		gifImageView.setOnTouchListener(null);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int dh = displayMetrics.heightPixels;
		int dw = displayMetrics.widthPixels;

		Log.d("fiveseconds", "dw = " + dw + "  dh =  " + dh);

		android.view.ViewGroup.LayoutParams params = gifImageView.getLayoutParams();

		Log.d("fiveseconds", "w = " + params.width + "  h =  " + params.height);

		// Decoded once only to read the pixel size, then recycled at once to free its memory.
		Bitmap bitmap = BitmapFactory.decodeFile(new File(gifFileName).getAbsolutePath());
		originalWidth = bitmap.getWidth();
		originalHeight = bitmap.getHeight();
		bitmap.recycle();

		// The size comes from the originals saved above, not from the recycled bitmap.
		imgWidth = (int) originalWidth;
		imgHeight = (int) originalHeight;

		// Wide or square images are fitted to the screen width first. For example, 400x300 on a
		// 1080x1920 screen becomes 1080x810. On a 1920x1080 screen it would be 1920x1440, which is
		// too tall, so it becomes 1080*1920/1440 = 1440 wide and 1080 high.
		if (imgWidth >= imgHeight)
		{

			imgWidth = dw;
			imgHeight = (int) (dw * (originalHeight / originalWidth));

			//Check if image height is now greater than screen dimension or not
			if (imgHeight > dh)
			{
				imgWidth = (int) (dh * ((float)dw/(float)imgHeight));
				imgHeight = dh;
			}

			params.width = imgWidth;
			params.height = imgHeight;

		}
		else if (imgHeight > imgWidth)
		{
			// Tall images are fitted to the screen height first. For example, 300x400 on a
			// 1080x1920 screen becomes 1440x1920, which is too wide, so it is scaled down to 1080
			// wide and 1080*1920/1440 = 1440 high.
			imgHeight = dh;
			imgWidth = (int) (dh * (originalWidth / originalHeight));

			//Check if image width is now greater than screen dimension or not
			if (imgWidth > dw)
			{
				imgHeight = (int) (dw * ((float)dh/(float)imgWidth));
				imgWidth = dw;
			}

			params.width = imgWidth;
			params.height = imgHeight;

		}

		// Screen pixels per original pixel, computed in float because originalWidth is a float;
		// for example, 1080 / 300 = 3.6.
		trueRatio = imgWidth / originalWidth;

		gifImageView.setLayoutParams(params);

		Log.d("fiveseconds", "w = " + params.width + "  h =  " + params.height);

		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (final Exception e) {
		}

		changed = false;

		layout.addView(stickerView, lp);
		Toast.makeText(StickerApplyActivity.this,getApplicationContext().getResources().getString(R.string.touchToMove), Toast.LENGTH_LONG).show();

	}

	public void onResume() {
		// Result code 2 is set on both resume and stop, so the caller gets 2 however this screen
		// ends.
		setResult(2);
		super.onResume();

		if (gifImageView != null) {
			gifImageView.startAnimation();
		}
	}

	public void onStop() {
		setResult(2);
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Releases the GIF view's contents each time the screen is no longer visible.
		gifImageView.clear();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sticker_apply, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;

		case R.id.save_with_sticker:

			doSaveSticker();
			// break reaches the superclass call, so the menu event is also passed on after the
			// save dialog is shown.
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	private void doSaveSticker() {
		dialog = new AlertDialog.Builder(this)
		        .setTitle(this.getApplicationContext().getResources().getString(R.string.keepOriginal))
		        .setMessage(this.getApplicationContext().getResources().getString(R.string.keepOriginal))
				.setNegativeButton(this.getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						keepOriginal = true;
						// The Yes and No buttons differ only in keepOriginal. Both stop and hide
						// the GIF and open frame selection with request code 0.
						gifImageView.stopAnimation();
						gifImageView.setVisibility(View.INVISIBLE);

						final Intent intent = new Intent(StickerApplyActivity.this, FrameSelectActivity.class);
						intent.putExtra("gifFilename", gifFileName);
						startActivityForResult(intent, 0);
					}
				}).setNeutralButton(this.getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						keepOriginal = false;
						gifImageView.stopAnimation();
						gifImageView.setVisibility(View.INVISIBLE);

						final Intent intent = new Intent(StickerApplyActivity.this, FrameSelectActivity.class);
						intent.putExtra("gifFilename", gifFileName);
						startActivityForResult(intent, 0);

					}
				}).setPositiveButton(this.getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do, user cancelled operation
					}
				})
				.show();
	}

	/**
	 * These accessors expose state that onCreate, the save dialog and onActivityResult gather.
	 */
	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	public String getGifFileName() {
		return gifFileName;
	}

	public long getOriginalGifId() {
		return originalGifId;
	}

	public float getOriginalWidth() {
		return this.originalWidth;
	}

	public float getOriginalHeight() {
		return this.originalHeight;
	}

	public boolean isKeepOriginal() {
		return this.keepOriginal;
	}

	public float getTrueRatio() {
		return this.trueRatio;
	}

	public int getImgWidth() {
		return this.imgWidth;
	}

	public int getImgHeight() {
		return this.imgHeight;
	}

	public ArrayList<Integer> getSelectedFrames() {
		return this.selectedFrames;
	}

	// Receives the selected frames and starts encoding the sticker
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {  
		// This runs for any result, even a cancel (back from frame selection), which brings no
		// data: then nothing is encoded.
		if (data == null) return;
		// The request code is not checked, so any result that carries data replaces the frame
		// list.
		selectedFrames = data.getIntegerArrayListExtra("selected");

		// Starts the encode task with a single empty-string argument, after selectedFrames has
		// been set.
		new StickerEncodeTask(this).execute(new String[]{""});
	}
}
