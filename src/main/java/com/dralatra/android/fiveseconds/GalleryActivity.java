/*
 * The main screen: the segmented control (saved, curated, Giphy), the gallery grid of a
 * GalleryFragment, the merge bar and the new-GIF button. A video recorded through
 * CameraFragment.openCamera goes on to VideoViewActivity.
 */
package com.dralatra.android.fiveseconds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

public class GalleryActivity extends BaseActivity {
	private GalleryFragment galleryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		// Added after setContentView: the fragment looks up the bar and the segmented control here.
		if (savedInstanceState == null) {
			galleryFragment = new GalleryFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, galleryFragment).commit();
		} else {
			galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		startBillingConnection();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from the curated or Giphy screen, this screen shows the saved GIFs again
		((RadioButton) findViewById(R.id.savedSegmentedButton)).setChecked(true);
	}

	public void showFab(boolean show) {
		findViewById(R.id.fab).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void btnNewGifClick(View view) {
		galleryFragment.showNewGifDialog();
	}

	public void onRadioButtonClicked(View view) {
		galleryFragment.onRadioButtonClicked(view);
	}

	public void btnMergeClick(View view) {
		galleryFragment.btnMergeClick(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The recorded video's Uri goes to the video screen, which makes the GIF from it.
		if (requestCode == CameraFragment.REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Intent intent = new Intent(this, VideoViewActivity.class);
			intent.setData(data.getData());
			startActivity(intent);
		}
	}
}
