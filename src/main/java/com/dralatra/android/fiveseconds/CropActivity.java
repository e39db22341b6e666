/*
 * Lets the user crop a GIF. The file named in the intent is loaded into a CropImageView. That view
 * is sized to fit the screen below the status and action bars while keeping the image's aspect
 * ratio, and the scale back to original pixels is recorded. Choosing the crop menu item scales the
 * on-screen rectangle back, clamps it and stores it, then starts a CropGifTask. The task gets this
 * activity and can read the file name and rectangle through the getters.
 */
package com.dralatra.android.fiveseconds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dralatra.android.fiveseconds.task.CropGifTask;

import java.io.File;

public class CropActivity extends BaseActivity 
{
	CropImageView		cropImageView;
	private String		gifFileName;
	private Rect		cropRect;
	private float		originalWidth, originalHeight;
	private long		originalGifId;
	private int			imgWidth, imgHeight;
	private float		ratio;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);

		cropImageView = (CropImageView) findViewById(R.id.crop_image_view);

		Intent intent = getIntent();
		// The intent must carry the gifFilename extra; the id extra defaults to -1 when absent.
		gifFileName = intent.getStringExtra("gifFilename");
		originalGifId = intent.getLongExtra("id", -1);
		
		cropImageView.loadFromFile(gifFileName);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int dh = displaymetrics.heightPixels;
		int dw = displaymetrics.widthPixels;
		Log.d("fiveseconds", "dw = " + dw +"  dh =  "+ dh );

		// Vertical space left for the image: display height minus the status bar and action bar
		// heights.
		int availableHeight = dh - (Util.getStatusBarHeight(this) + Util.getActionBarHeight(this));
		
		ViewGroup.LayoutParams params = cropImageView.getLayoutParams();
		Log.d("fiveseconds", "w = " + params.width +"  h =  "+ params.height );

		// set layout params for dynamic aspect ratio
		Bitmap bitmap = BitmapFactory.decodeFile(new File(gifFileName).getAbsolutePath());
		originalWidth = bitmap.getWidth();
		originalHeight = bitmap.getHeight();
		bitmap.recycle();
		
		imgWidth = (int) originalWidth;
		imgHeight = (int) originalHeight;

		// choose between filling the screen width and height based on the aspect ratio of the image
		if (imgWidth >= imgHeight) {
			imgWidth = dw;
			imgHeight = (int)(dw * (originalHeight / originalWidth));
			if (imgHeight > availableHeight) {
				imgWidth = (int)(availableHeight * ((float)dw / imgHeight));
				imgHeight = availableHeight;
			}
			params.width = imgWidth; 
			params.height = imgHeight;
			
		}else if (imgHeight > imgWidth) {
			imgHeight = availableHeight;
			imgWidth = (int)(availableHeight * (originalWidth / originalHeight));
			if (imgWidth > dw) {
				imgHeight =(int) (dw *((float)availableHeight / imgWidth));
				imgWidth = dw;
			}
			params.width = imgWidth; 
			params.height = imgHeight;
		}
		
		// This factor converts view pixels to original pixels. A 400-wide original shown 1080 wide
		// gives 0.37.
		ratio = originalWidth / imgWidth;
		
		cropImageView.setLayoutParams(params);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The view is started only when it exists; onPause and onStop stop its animation in case
		// it is still running.
		if (cropImageView != null) {
			cropImageView.startAnimation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		cropImageView.stopAnimation(); 
	}
	
	@Override
	public void onStop(){
		super.onStop(); 
		cropImageView.stopAnimation(); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.crop, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_crop) {
			// perform crop on the crop image view window

			Rect	cropRectCurrImage = null;

			// If crop throws IllegalArgumentException, no rectangle is stored and no task is
			// started.
			try {
				cropRectCurrImage = cropImageView.crop(this);
				// now map the crop rect back to the original image size
				
				int left = (int)(cropRectCurrImage.left * ratio );
				int top =(int)( cropRectCurrImage.top * ratio );
				int right= (int)( cropRectCurrImage.right * ratio);
				int bottom=(int)( cropRectCurrImage.bottom * ratio);
				
				// Edges scaled below zero are clamped to the image's top-left corner.
				if (left < 0)
					left = 0;
				if (top < 0)
					top = 0;
				if (left + right > originalWidth)
					right = (int)originalWidth - left;
				if (top + bottom > originalHeight)
					bottom = (int)originalHeight - top;	
				// set the crop rect
				cropRect = new Rect(left, top, right, bottom);
				
				
				// The task receives this activity and reads the file name and crop rectangle
				// through the getters below.
				new CropGifTask(this).execute("");		
				
			} catch (IllegalArgumentException e) {
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The path read from the intent, exposed so the crop task can find the source GIF.
	 */
	public String getGifFileName() {
		return gifFileName;
	}

	/**
	 * Null until a crop has been chosen; after that, it is in original-image pixels.
	 */
	public Rect getCropRect() {
		return cropRect;
	}
	
}
