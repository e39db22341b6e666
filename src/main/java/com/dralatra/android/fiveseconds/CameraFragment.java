/*
 * Records a video with the device's camera app, limited to the given seconds. The result comes
 * back to the activity's onActivityResult with REQUEST_VIDEO_CAPTURE and the video's Uri as data.
 */
package com.dralatra.android.fiveseconds;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class CameraFragment {
	public static final int REQUEST_VIDEO_CAPTURE = 1;

	public static void openCamera(Activity activity, int seconds) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds);
		activity.startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
	}
}
