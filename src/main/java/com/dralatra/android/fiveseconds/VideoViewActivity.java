/*
 * Plays a video, the Intent's data or one the user picks when there is none, from a copy under
 * tmpPath(). Its button hands the copy to GifFromVideoProcessor, shows the progress, and when the
 * GIF is made tells the gallery (Constants.GIF_UPDATE) and closes.
 */
package com.dralatra.android.fiveseconds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoViewActivity extends BaseActivity {
	private static final int PICK_VIDEO = 1;

	private VideoView videoView;
	private File videoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		videoView = (VideoView) findViewById(R.id.video_view);

		Uri uri = getIntent().getData();
		if (uri != null) {
			showVideo(uri);
		} else {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("video/*");
			startActivityForResult(pick, PICK_VIDEO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_VIDEO)
			return;
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
			showVideo(data.getData());
		else
			finish();
	}

	/** Copies the video and plays the copy in a loop; an unreadable video closes the screen. */
	private void showVideo(Uri uri) {
		videoFile = Util.getFileFromUri(getApplicationContext(), uri);
		if (videoFile == null) {
			Toast.makeText(this, getApplicationContext().getResources().getString(R.string.cannotOpenVideo), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		videoView.setOnPreparedListener(mp -> mp.setLooping(true));
		videoView.setVideoURI(Uri.fromFile(videoFile));
		videoView.start();
	}

	public void btnMakeGifClick(View view) {
		if (videoFile == null)
			return;
		videoView.stopPlayback();
		Intent intent = new Intent(this, GifFromVideoProcessor.class);
		intent.setData(Uri.fromFile(videoFile));
		intent.putExtra("MESSENGER", new Messenger(new GifFromVideoCreationHandler(this)));
		startService(intent);
	}

	/**
	 * Static with a weak reference so pending messages do not hold the activity; the progress
	 * dialog shows on the first progress message.
	 */
	private static class GifFromVideoCreationHandler extends Handler {
		ProgressDialog dialog;
		WeakReference<VideoViewActivity> weakActivity;

		GifFromVideoCreationHandler(VideoViewActivity ourActivity) {
			weakActivity = new WeakReference<VideoViewActivity>(ourActivity);
			dialog = new ProgressDialog(ourActivity);
			dialog.setMessage(ourActivity.getApplicationContext().getResources().getString(R.string.processing));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgress(0);
			Util.lockOrientation(ourActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoViewActivity ourActivity = weakActivity.get();
			if (ourActivity == null || ourActivity.isFinishing() || ourActivity.isDestroyed()) {
				// activity gone, no message
				return;
			}

			// up to three characters is a percentage, anything longer the finished GIF's name
			String txt = msg.obj.toString();
			if (txt.length() <= 3) {
				if (!dialog.isShowing())
					dialog.show();
				try {
					dialog.setProgress(Integer.valueOf(txt));
				} catch (Exception e) {
				}
			} else {
				try {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				} catch (Exception e) {
				} finally {
					dialog = null;
				}
				LocalBroadcastManager.getInstance(ourActivity).sendBroadcast(new Intent(Constants.GIF_UPDATE));
				ourActivity.finish();
				ourActivity.logEvent("Animated .GIF Created", "video");
				Util.unlockOrientation(ourActivity);
			}
		}
	}
}
