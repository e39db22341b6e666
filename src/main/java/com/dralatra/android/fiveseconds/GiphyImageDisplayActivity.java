/*
 * Shows the full-size image of the GiphyImageResult passed as the "data" extra in one ImageView,
 * loaded through Glide. The up arrow is enabled when an action bar exists.
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class GiphyImageDisplayActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        rootView = findViewById(R.id.activity_image_display);
		
		GiphyImageResult result = getIntent().getParcelableExtra("data");
		ImageView ivImage = (ImageView) findViewById(R.id.ivResult);
		// Both Glide caches are bypassed, so each opening fetches the URL again.
		Glide.with(this).load(result.getFullUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivImage);

		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e){
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_display, menu);
        return true;
    }
	
}
