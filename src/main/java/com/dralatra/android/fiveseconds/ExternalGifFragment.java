/*
 * Shows one GIF fetched from a url passed in the fragment arguments, and lets the user save it
 * into the app's collection. Loading runs in onResume only while the page is visible. Glide
 * downloads the url to a file, GifImageView decodes it, and the view is sized to the screen and
 * animated while a progress dialog is shown. The add_gif menu item downloads the url again, and
 * doSave copies the file into the FiveSeconds folder, writes a JPEG thumbnail and records a Gif.
 * onPause and onStop stop the animation and close dialogs, so the next visible resume starts
 * again.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public class ExternalGifFragment extends Fragment {
	private View view = null;
	/**
	 * Progress dialog for the current load. It is set to null once dismissed, so the Glide
	 * callback and onStop never dismiss it twice.
	 */
	ProgressDialog pd = null;
	private File externalFile = null;
	private GifImageView gifImageView;
	/**
	 * Passed to gifImageView in onCreateView, so setVpPager must be called before the view is
	 * created to have any effect.
	 */
	private ViewPager vpPager;
	private String url;
	/**
	 * Error dialog from a failed save, kept so onStop can dismiss it.
	 */
	private Dialog dialog;

	private RequestOptions requestOptions = null;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A pager can resume pages before they are shown. When an already resumed page becomes
		// visible, this reruns onResume so its load starts then.
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden pages load nothing; setUserVisibleHint triggers the load later.
		if (!getUserVisibleHint()) {
			return;
		}

		if (url != null) {
			if (!gifImageView.isAnimating()) { // make sure it's not already loading a file
				pd = new ProgressDialog(this.getActivity());
				pd.setTitle(this.getResources().getString(R.string.loadingGIF));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				// The dialog cannot be cancelled, so it stays up until onResourceReady, onLoadFailed
				// or onStop dismisses it.
				pd.show();

				Glide.with(this)
						.downloadOnly()
						.load(url)
						.into(new SimpleTarget<File>() {
							@Override
							public void onResourceReady(File myFile, Transition<? super File> transition) {
								// If decoding fails, the view is neither sized nor animated, and
								// an error alert appears after the progress dialog closes.
								boolean ok = gifImageView.loadFromFile(myFile.getAbsolutePath());
								if (ok) {
									sizeGifImageView(gifImageView.getGifWidth(), gifImageView.getGifHeight());
									gifImageView.startAnimation();
								}
								if (pd != null) {
									pd.dismiss();
									pd = null;
								}
								if (!ok) {
									cannotOpenGIFDialog();
								}
							}

							@Override
							public void onLoadFailed(Drawable errorDrawable) {
								if (pd != null) {
									pd.dismiss();
									pd = null;
								}
								cannotOpenGIFDialog();
							}
						});
				Log.d("fiveseconds", "loading " + url);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_external_gif, parent, false);
		url = getArguments().getString("url");

		gifImageView = view.findViewById(R.id.gif_image_view);
		gifImageView.setPager(vpPager);

		setHasOptionsMenu(true);
		// Any failure here, such as a missing action bar, is swallowed so the view still opens.
		try {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onStop() {
		super.onStop();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (gifImageView != null) {
			// Clearing the drawable drops the frames. Because onResume loads only when isAnimating
			// is false, stopping here lets the GIF load again on the next visible resume.
			gifImageView.stopAnimation();
			gifImageView.setImageDrawable(null);
		}
	}

	@Override
	public void onDestroy() {
		if (view != null) {
			Util.unbindDrawables(view);
		}
		System.gc();

		super.onDestroy();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_external_gif, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home returns at once; add_gif starts the save and then still falls through to
				// super.
				NavUtils.navigateUpFromSameTask(getActivity());
				return true;
			case R.id.add_gif:
				doAdd();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fits the view to the display and keeps the GIF's aspect ratio: a landscape or square GIF
	 * takes the full width, a portrait one the full height. On a 1080x1920 display, a 400x300 GIF
	 * becomes 1080 x (1080*300/400) = 810, and a 200x400 GIF becomes (1920*200/400) = 960 x 1920.
	 */
	public void sizeGifImageView(int gifWidth, int gifHeight) {

		DisplayMetrics dm = new DisplayMetrics();
		int dh, dw;
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		dh = dm.heightPixels;
		dw = dm.widthPixels;
		Log.d("5secondsapp", "dw = " + dw + "  dh =  " + dh);

		ViewGroup.LayoutParams lp = gifImageView.getLayoutParams();
		Log.d("5secondsapp", "w = " + lp.width + "  h =  " + lp.height);


		if (gifWidth >= gifHeight) {
			// use all device width
			lp.width = dw;
			// The float cast keeps the ratio from truncating to 0 under integer division.
			lp.height = (int) (dw * ((float) gifHeight / gifWidth));
		} else if (gifHeight > gifWidth) {
			// use all device height
			lp.width = (int) (dh * ((float) gifWidth / gifHeight));
			lp.height = dh;
		}
		gifImageView.setLayoutParams(lp);
	}

	private void doAdd() {
		// Downloads the url to a local file again and saves it when ready; a failed download
		// shows the save error.
		Glide.with(this)
				.downloadOnly()
				.load(url)
				.into(new SimpleTarget<File>() {
					@Override
					public void onResourceReady(File resource, Transition<? super File> transition) {
						doSave(resource);
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						cannotCopyGIFDialog();
					}
				});
	}

	private void doSave(File tempFile) {
		// save to FiveSeconds folder
		String path;
		File toFile;

		// find name of existing file
		String tempAbsolutePath = tempFile.getAbsolutePath();
		// The saved name is the temp file's last path segment, so /x/y/abc is saved as
		// <fiveSecondsPath>/abc.gif, and a name already ending in .gif is kept as is.
		int idx = tempAbsolutePath.lastIndexOf('/');
		String tempAbsoluteFileName = tempAbsolutePath.substring(idx + 1, tempAbsolutePath.length());
		path = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + tempAbsoluteFileName;
		if (!path.endsWith(".gif"))
			path = path + ".gif";
		toFile = new File(path);

		boolean err = false;

		// save gif file and generate thumbnail
		try {
			FiveSecondsApplication.fileManager.copy(tempFile, toFile);
			// The thumbnail is decoded from the saved copy and written under thumbnailPath with
			// gif replaced by jpg: <fiveSecondsPath>/abc.gif goes to <thumbnailPath>/abc.jpg. Any
			// exception, including one from a null bitmap after a failed decode, marks the save as
			// failed.
			Bitmap b = BitmapFactory.decodeFile(path);
			String jpgPath = path.replace(FiveSecondsApplication.fileManager.fiveSecondsPath(), FiveSecondsApplication.fileManager.thumbnailPath()).replace("gif", "jpg");
			Util.storeImage(b, jpgPath);
			b.recycle();
		} catch (Exception e) {
			Log.e("fiveseconds", e.toString());
			err = true;
		}

		if (err) {
			cannotCopyGIFDialog();
		} else {
			// The stats come from the GIF currently loaded in gifImageView: total seconds to one
			// decimal plus the frame count. For example, 50 frames at a 100 ms delay give "5.0s /
			// 50fr.".
			Gif.create(tempAbsoluteFileName.replace(".gif", ""), String.format("%.1f", (gifImageView.getFrameCount() * (gifImageView.getDelay() / 1000.0))) + "s / " + gifImageView.getFrameCount() + "fr.");
			showSuccessDialog();
		}
	}

	private void cannotOpenGIFDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getResources().getString(R.string.error))
				.setMessage(getActivity().getResources().getString(R.string.unableToOpen))
				.setNegativeButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	public void cannotCopyGIFDialog() {
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getApplicationContext().getResources().getString(R.string.error))
				.setMessage(getActivity().getApplicationContext().getResources().getString(R.string.errorSaving))
				.setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

	}

	public void showSuccessDialog() {
		Toast toast = Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
		toast.show();
	}

	public void setVpPager(ViewPager vpPager) {
		this.vpPager = vpPager;
	}
}
