/*
 * Fills grid cells for GiphyImageResult items. Each cell gets a label built from the frame count
 * and size in kB, and a still thumbnail loaded by Glide with caching off. The cell is sized to the
 * device's grid width at a 3:2 ratio.
 */
package com.dralatra.android.fiveseconds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class GiphyImageResultArrayAdapter extends ArrayAdapter<GiphyImageResult> {

	private Context ctxt;

	public GiphyImageResultArrayAdapter(Context context, List<GiphyImageResult> images) {
		super(context, R.layout.giphy_image_result, images);
		this.ctxt = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GiphyImageResult image = getItem(position);

		// A recycled view is reused and only inflated when none is given.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.giphy_image_result, null);
		}
		
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.giphy_image_view);
		TextView tvLabel = (TextView) convertView.findViewById(R.id.giphy_image_label);
		String label = image.getFrames()+"fr. / "+image.getGifSize()+"kB";
		tvLabel.setText(label);
		// Clears the recycled cell so it shows nothing, rather than the previous item's thumbnail,
		// while Glide loads the new one.
		ivImage.setImageResource(android.R.color.transparent);

		Glide.with(ctxt).load(image.getThumbUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivImage);
		
		// A grid width of 300 gives a 300x200 image.
		int imageWidth = Util.getImageGridWidthForDevice(ctxt);
		ivImage.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth*2/3));
		
		return convertView;
	}
}
