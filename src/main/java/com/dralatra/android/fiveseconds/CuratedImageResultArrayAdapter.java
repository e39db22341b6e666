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

// Image results adapter to bind objects to views
public class CuratedImageResultArrayAdapter extends ArrayAdapter<CuratedImageResult> {
	private Context ctxt;

	public CuratedImageResultArrayAdapter(Context context, List<CuratedImageResult> objects) {
		super(context, R.layout.curated_image_result, objects);
		ctxt = context;
	}
	
	// Take a CuratedImageResult object at the position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CuratedImageResult imageInfo = getItem(position);
		if(convertView == null) {
			// Inflate a new view
			LayoutInflater inflator = LayoutInflater.from(getContext());
			convertView = inflator.inflate(R.layout.curated_image_result, null);
		}
		// Lookup imageview in the layout
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.curated_image_view);
		// Get text label view in the layout
		TextView tvLabel = (TextView) convertView.findViewById(R.id.curated_image_label);

		// Set the frames and size values for the label
		tvLabel.setText(imageInfo.getFrames() + "fr. / " + imageInfo.getGifSize() + "kB");

		// Clear out the image view
		ivImage.setImageResource(android.R.color.transparent);
		// Download and display the thumbnail asynchronously
		Glide.with(ctxt)
			.load(imageInfo.getThumbUrl())
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.skipMemoryCache(true)
			.into(ivImage);

		// Size the image view to the grid column width with a 3:2 aspect ratio.
		int imageWidth = Util.getImageGridWidthForDevice(ctxt);
		ivImage.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, (imageWidth * 2)/3));

		return convertView;
	}

}
