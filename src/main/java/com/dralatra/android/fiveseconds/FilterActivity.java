/*
 * Lets the user pick one of a fixed list of image filters for a GIF whose frames are already
 * stored as JPEG files in a temp folder. onResume reads the GIF name, id, frame count and delay
 * from the intent. It then builds an ImageAdapter whose grid tiles show each filter applied to
 * frame 0. Tapping a tile records its position and asks whether to keep the original. Yes or no
 * stores that choice and starts a FilterGifTask built with this activity, which exposes the choice
 * and intent values through its getters.
 */
package com.dralatra.android.fiveseconds;

import HaoRan.ImageFilter.BlackWhiteFilter;
import HaoRan.ImageFilter.BrickFilter;
import HaoRan.ImageFilter.ColorToneFilter;
import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.Image;
import HaoRan.ImageFilter.InvertFilter;
import HaoRan.ImageFilter.LensFlareFilter;
import HaoRan.ImageFilter.MirrorFilter;
import HaoRan.ImageFilter.NeonFilter;
import HaoRan.ImageFilter.PosterizeFilter;
import HaoRan.ImageFilter.SepiaFilter;
import HaoRan.ImageFilter.SharpFilter;
import HaoRan.ImageFilter.SupernovaFilter;
import HaoRan.ImageFilter.VignetteFilter;
import HaoRan.ImageFilter.ZoomBlurFilter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.dralatra.android.fiveseconds.task.FilterGifTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterActivity extends BaseActivity {
	private String gifFileName;
	private long originalGifId;
	private String tempPath;
	private ImageAdapter imageAdapter;
	/**
	 * Boxed, but filled by getIntExtra with a default of 0, so it is never null after onResume.
	 */
	private Integer frameCount;
	private Integer frameDelay;
	/**
	 * Index into the adapter's filter list, set when a tile is tapped.
	 */
	private int selectedFilter;
	private boolean keepOriginal;
	AlertDialog dialog = null;
	/**
	 * Preview per grid position. It is created once in onCreate, so rebuilding the adapter on each
	 * resume reuses previews already rendered.
	 */
	private HashMap<Integer, Image> previews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter);

		previews = new HashMap<Integer, Image>();

		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// get intent
		Intent i = getIntent();
		gifFileName = i.getStringExtra("gifFilename");
		originalGifId = i.getLongExtra("id", -1);
		frameDelay = i.getIntExtra("frameDelay", 0);
		frameCount = i.getIntExtra("frameCount", 0);
		tempPath = FiveSecondsApplication.fileManager.tempPathForGif(gifFileName, false);


		imageAdapter = new ImageAdapter(this);
		GridView gridview = (GridView) findViewById(R.id.filtergrid);
		gridview.setAdapter(imageAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedFilter = position;
				dialog = new AlertDialog.Builder(FilterActivity.this)
						.setTitle(R.string.keepOriginal)
						.setMessage(R.string.keepOriginal)
						.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								keepOriginal = true;
								new FilterGifTask(FilterActivity.this).execute("");
							}
						})
						.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								keepOriginal = false;
								new FilterGifTask(FilterActivity.this).execute("");
							}
						})
						.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
	}

	public Bitmap getFrame(int frameNumber) {
		// Frames are stored as <tempPath>/<n>.jpg, so frame 0 is <tempPath>/0.jpg. BitmapFactory
		// returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(tempPath + File.separator + frameNumber + ".jpg");
	}

	@Override
	protected void onStop() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public ImageAdapter getImageAdapter() {
		return imageAdapter;
	}

	/**
	 * Accessors for the filter choice and the intent values.
	 */
	public long getOriginalGifId() {
		return originalGifId;
	}

	public boolean isKeepOriginal() {
		return keepOriginal;
	}

	public Integer getFrameCount() {
		return frameCount;
	}

	public Integer getFrameDelay() {
		return frameDelay;
	}

	public int getSelectedFilter() {
		return selectedFilter;
	}

	/**
	 * Serves the grid: position n is the nth entry of filterArray. The list order therefore fixes
	 * the tile order, the preview cache keys and the meaning of selectedFilter.
	 */
	public class ImageAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		private class FilterInfo {
			public FilterInfo(String filtName, IImageFilter filtObj) {
				filterName = filtName;
				filter = filtObj;
			}

			public String filterName;
			public IImageFilter filter;
		}

		private Context mContext;
		private List<FilterInfo> filterArray = new ArrayList<FilterInfo>();
		/**
		 * Frame 0 as read by getFrame. It is null if that frame could not be read, and then no
		 * previews are drawn.
		 */
		private Bitmap firstFrame;

		public ImageAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);

			filterArray.add(new FilterInfo("Angry", new ColorToneFilter(0x0000FF, 192)));
			filterArray.add(new FilterInfo("B&W", new BlackWhiteFilter()));
			filterArray.add(new FilterInfo("Bricky", new BrickFilter()));
			filterArray.add(new FilterInfo("Cooler", new ColorToneFilter(0xFF0000, 192)));
			filterArray.add(new FilterInfo("Envy", new ColorToneFilter(0x00FF00, 192)));

			filterArray.add(new FilterInfo("Inverted", new InvertFilter()));
			filterArray.add(new FilterInfo("Lens Flare", new LensFlareFilter()));
			filterArray.add(new FilterInfo("Mirror", new MirrorFilter(true)));
			filterArray.add(new FilterInfo("Neon", new NeonFilter()));
			filterArray.add(new FilterInfo("Posterize", new PosterizeFilter(2)));
			filterArray.add(new FilterInfo("Sepia", new SepiaFilter()));
			filterArray.add(new FilterInfo("Supernova", new SupernovaFilter(0x00FFFF, 20, 100)));
			filterArray.add(new FilterInfo("Sharpen", new SharpFilter()));
			filterArray.add(new FilterInfo("Vignette", new VignetteFilter()));
			filterArray.add(new FilterInfo("Zoom Blur", new ZoomBlurFilter(30)));

			// previews are rendered from the first frame
			firstFrame = getFrame(0);

		}

		public int getCount() {
			return filterArray.size();
		}

		public Object getItem(int position) {
			return filterArray.get(position).filter;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Image matrix = null;

			if (convertView == null) {
				// A recycled view is reused; a new one is inflated only when none is given.
				v = mInflater.inflate(R.layout.item_filter, null);
			} else {
				v = convertView;
			}

			ImageView i = (ImageView) v.findViewById(R.id.imageViewFilter);
			TextView t = (TextView) v.findViewById(R.id.filter_label);

			// Each position is rendered only once. A new Image wraps frame 0, the filter processes
			// it, and copyPixelsFromBuffer runs on the result before it is cached.
			matrix = previews.get(position);
			if (matrix == null) {
				// Without frame 0 nothing is cached, so every call tries again and the tile shows
				// only its label.
				if (firstFrame != null) {
					matrix = new Image(firstFrame);
					IImageFilter filter = filterArray.get(position).filter;
					if (filter != null) {
						matrix = filter.process(matrix);
						matrix.copyPixelsFromBuffer();
					}
					previews.put(position, matrix);
				}
			}

			int width = Util.getImageGridWidthForDevice(mContext);
			// Tiles are 3:2, so a grid width of 300 pixels gives a 300x200 image.
			ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(width, width * 2 / 3);
			i.setLayoutParams(lp);

			if (matrix != null) {
				i.setImageBitmap(matrix.getImage());
			}
			t.setText(filterArray.get(position).filterName);
			return v;
		}

	}

}
