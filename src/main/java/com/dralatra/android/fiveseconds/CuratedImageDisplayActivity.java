/*
 * Shows one curated GIF at full size, taken from the CuratedImageResult parceled under the data
 * extra. Glide loads it with disk and memory caching both off, so every opening downloads the
 * image again, and an entry whose URL failed to parse reaches Glide as null.
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class CuratedImageDisplayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_display);
		rootView = findViewById(R.id.activity_image_display);
		CuratedImageResult imageResult = getIntent()
				.getParcelableExtra("data");
		ImageView ivImage = (ImageView) findViewById(R.id.ivResult);
		Glide.with(this)
			.load(imageResult.getFullUrl())
			.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.into(ivImage);
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_display, menu);
		return true;
	}

}
