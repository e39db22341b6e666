/*
 * Shows full-size GIFs from the GiphyImageResult list in the intent extra "list" in a swipeable
 * ViewPager, starting at the page given by "pos". The inner adapter creates an ExternalGifFragment
 * for each page, with that result's full URL as its "url" argument. A page-change listener keeps
 * position equal to the page currently selected. The home button navigates up within the same
 * task.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GiphyGifActivity extends BaseActivity{

	GifPagerAdapter gifPagerAdapter;
	ViewPager vpPager= null;
	ExternalGifFragment gifFragment= null;
	Integer position = null;
	ArrayList<GiphyImageResult> imageResults = null;
	private AlertDialog framesAlertDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy_gif);

		Intent intent = getIntent();
		// Becomes -1 if the caller passed no position.
		position = intent.getIntExtra("pos", -1);
		imageResults = intent.getParcelableArrayListExtra("list");
      	
		vpPager = (ViewPager) findViewById(R.id.gif_pager);
        gifPagerAdapter = new GifPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(gifPagerAdapter);

        // Set after the adapter is attached, so the pager knows how many pages exist.
        vpPager.setCurrentItem(position);
        

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				position = arg0;
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

		// getActionBar returns null when the theme has no platform action bar. The resulting
		// exception is swallowed, and the up arrow is then not shown.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e){
		}
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
    }

	@Override
	protected void onStop(){
		super.onStop();
		// The dialog is dismissed only if one was created.
		if (framesAlertDialog != null){
			framesAlertDialog.dismiss();
		}
	}
	

	
	/**
	 * Builds a fresh fragment for each page index and counts pages from imageResults.
	 */
	class GifPagerAdapter extends FragmentPagerAdapter{
		public GifPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
      	}

		@Override
		public Fragment getItem(int pos) {
			ExternalGifFragment fragment = new ExternalGifFragment();
			String url = imageResults.get(pos).getFullUrl();
			Bundle args = new Bundle();
			args.putString("url", url);
			fragment.setArguments(args);
			fragment.setVpPager(vpPager);
			// This holds the fragment created most recently, which can be a neighbouring page the
			// pager is preloading rather than the visible one.
			gifFragment = fragment;
			return fragment;
		}

		@Override
		public int getCount(){
			return imageResults.size();
      	}
	}
	
}
