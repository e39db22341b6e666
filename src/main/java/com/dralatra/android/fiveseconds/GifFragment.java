/*
 * Shows one GIF file as a page of the GIF screen and offers share, edit and speed actions for it.
 * onCreateView reads the file path from the arguments and wires the speed controls, which start
 * hidden. Loading and animating happen in onResume, which also runs when the page becomes visible
 * while already resumed; onPause stops the animation and drops the drawable. Menu choices open
 * bottom sheets whose callbacks hand most work to the GifActivity given by setGifActivity. The
 * speed slider and Save button re-encode the file with the frame delay kept in duration.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.dralatra.android.fiveseconds.task.EncodeGifTask;
import com.dralatra.android.fiveseconds.task.VideoEncodeTask;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;

public class GifFragment extends Fragment { 
	/**
	 * Built in onCreateView from basePath plus filename; every load, gallery copy and re-encode in
	 * this class uses this path.
	 */
	private String fullFilename;
	/**
	 * Holds the save-to-gallery dialog so onStop can dismiss it if it is still showing.
	 */
	private Dialog dialog;
	private GifActivity gifActivity;
	private GifImageView gifImageView;
	/**
	 * False when the fragment was opened with a non-empty fromChooser argument; then the action
	 * menu group is hidden and the saved toast is shown on creation.
	 */
	private boolean showActions = true;
	private View view;
	/**
	 * Per-frame delay in milliseconds that Save passes to the encoder; set from the loaded file in
	 * onResume and from the slider while seeking.
	 */
	private int duration = 0;
	private IndicatorSeekBar speedSeekBar;

	public GifFragment() {
	  
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gif, container, false);
		gifImageView = (GifImageView) view.findViewById(R.id.gif_image_view);

		String filename = getArguments().getString("filename");

		// basePath is joined to the filename with no separator added, so it must already end with
		// one.
		fullFilename = getArguments().getString("basePath") + filename;

		String fromChooser = getArguments().getString("fromChooser");
		if(fromChooser == null) {
			fromChooser = "";
		}
		showActions = fromChooser.length()==0 ? true : false;

		speedSeekBar = view.findViewById(R.id.speed);
		speedSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				// The slider shows frames per second, so the delay is its reciprocal in
				// milliseconds: 10 fps gives 1000/10 = 100 ms. With the minimum of 1 set in
				// onResume, the longest delay is 1000 ms.
				int du = (int) (1000f / seekParams.progress);
				// The view only gets a new delay when it differs from its current one, but
				// duration is updated either way.
				if(du != gifImageView.getDelay()) {
					gifImageView.setFramesDisplayDuration(du);
				}
				duration = du;
				Log.d("fiveseconds", "duration " + duration);
			}

			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

			}
		});

		Button saveSpeedButton = view.findViewById(R.id.save_button);
		saveSpeedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button btn = view.findViewById(R.id.save_button);
				btn.setVisibility(View.INVISIBLE);
				TextView tv = view.findViewById(R.id.textView);
				tv.setVisibility(View.INVISIBLE);
				speedSeekBar.setVisibility(View.INVISIBLE);
				// Hides the speed controls again and re-encodes the file with the chosen per-frame
				// delay, or the loaded one if the bar was never moved.
				new EncodeGifTask(gifActivity, fullFilename, duration).execute("");
			}
		});
		// The speed controls start hidden; the edit sheet's speed option shows them and Save hides
		// them again.
		saveSpeedButton.setVisibility(View.INVISIBLE);
		TextView tv = view.findViewById(R.id.textView);
		tv.setVisibility(View.INVISIBLE);
		speedSeekBar.setVisibility(View.INVISIBLE);

		setHasOptionsMenu(true); 
		
		// getActionBar() can return null; any exception here is ignored so the view is still
		// returned.
		try {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(
					true); 
		} catch (Exception e) {

		}

		if (!showActions)
			Toast.makeText(
					getActivity(),
					getActivity().getApplicationContext().getResources()
							.getString(R.string.saved), Toast.LENGTH_SHORT)
					.show();
		
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser); 
		// In a pager, onResume can run for off-screen pages; this calls it again once the page
		// becomes visible, and onResume itself returns early for invisible pages, so only the
		// visible page loads and animates.
		if (isVisibleToUser && this.isResumed()) {
			onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!getUserVisibleHint()) { 
			return;
		}
		
		// Skips reloading while the view is already animating; onPause stops the animation, so
		// coming back to the page loads the file again.
		if(gifImageView != null && !gifImageView.isAnimating()) {
			if(gifActivity != null) {
				gifImageView.setPager(gifActivity.vpPager);
			}
			// A false result means the file could not be read as a GIF, and the error dialog is
			// shown instead.
			boolean isGif = gifImageView.loadFromFile(fullFilename);
			if(isGif) {
				// A 100 ms delay gives 1000/100 = 10 fps as the slider's starting position.
				float fps = 1000f / gifImageView.getDelay();
				// Until the user moves the slider, Save keeps the delay it shows.
				duration = gifImageView.getDelay();
				sizeGifImageView(gifImageView.getGifWidth(), gifImageView.getGifHeight());
				speedSeekBar.setMin(1);
				speedSeekBar.setProgress(fps);
				speedSeekBar.setMax(50);
				speedSeekBar.setIndicatorTextFormat("${PROGRESS} fps");
				Gif myGif = Gif.find(fullFilename);
				// The record for this path gets a length label: a 100 ms delay over 25 frames
				// gives "2.5s / 25fr.".
				String gifTime = String.format("%.1f", gifImageView.getDelay()/1000.0 * gifImageView.getFrameCount()) + "s / " + gifImageView.getFrameCount() + "fr.";
				Gif.updateGif(myGif.getId(), gifTime, myGif.getMediaUrl());
				gifImageView.startAnimation();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(
								getActivity().getResources().getString(
										R.string.error))
						.setMessage(
								getActivity().getResources().getString(
										R.string.unableToOpen))
						.setNegativeButton(
								getActivity().getResources().getString(
										R.string.ok),
								new DialogInterface.OnClickListener() {
 
									public void onClick(DialogInterface dialog,
											int which) {
										 
									}
								}).show();
			}
		}
	}
	
	/**
	 * Fits the view to the display while keeping the image's aspect ratio: landscape or square
	 * images fill the screen width, portrait ones the screen height.
	 */
	public void sizeGifImageView(int width, int height) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int dh = displaymetrics.heightPixels;
		int dw = displaymetrics.widthPixels;
		Log.d("5secondsapp", "dw = " + dw + "  dh =  " + dh);
        ViewGroup.LayoutParams layoutParams = gifImageView.getLayoutParams();
	    Log.d("5secondsapp", "w = " + layoutParams.width + "  h =  " + layoutParams.height);
		// For a 1080-pixel-wide screen and a 300×200 GIF the view becomes 1080×720; for a
		// 1920-pixel-high screen and a 120×240 GIF it becomes 960×1920.
		if(width >= height) {
			layoutParams.width = dw;
			layoutParams.height = (int) (dw * ((float)height/(float)width));
		} else if(height > width) {
			layoutParams.width = (int) (dh * ((float)width/(float)height));
			layoutParams.height = dh;
		}
		gifImageView.setLayoutParams(layoutParams);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (gifImageView != null) {
			// Stopping the animation and clearing the drawable release the view's hold on the
			// image while the page is not shown; onResume loads it again from fullFilename.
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
		inflater.inflate(R.menu.menu_gif, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		/* Enable/Disable all items here */
		super.onPrepareOptionsMenu(menu);
		// The action group is shown and enabled only for files not opened from a chooser.
		if (showActions) {
			menu.setGroupEnabled(R.id.default_profile_menu, true);
			menu.setGroupVisible(R.id.default_profile_menu, true);
		} else {
			menu.setGroupEnabled(R.id.default_profile_menu, false);
			menu.setGroupVisible(R.id.default_profile_menu, false);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
    	// Up navigation consumes the event here; share and edit run their sheet and then fall
    	// through to the superclass result.
    	case android.R.id.home:
    		NavUtils.navigateUpFromSameTask(getActivity());
    		return true;
        case R.id.share_button:
        	doSharing();
            break;
        case R.id.edit:
            doEdit();
    		break;
        default:
    		break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void doSaveToGallery() {
		// Asks before copying; only the Yes button copies the file into the public Pictures folder
		// and asks the media scanner to index it so galleries list it.
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getApplicationContext().getResources().getString(R.string.saveGif))
				.setMessage(getActivity().getApplicationContext().getResources().getString(R.string.saveGifGallery))
				.setNegativeButton(getActivity().getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						
					}
				}).setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						// The source name is kept, so a file with the same name already in
						// Pictures is overwritten by the copy. A copy failure shows the
						// copy-failed message.
						String filename = fullFilename.substring(fullFilename.lastIndexOf('/') + 1, fullFilename.length());
						try {
							String file = pictures.toString() + File.separator + filename;
							Util.copy(new File(fullFilename),new File(file));
							File f = new File(file);
							MediaScannerConnection.scanFile(getActivity(), new String[] { f.getAbsolutePath() }, null,
					                new MediaScannerConnection.OnScanCompletedListener() {
					            public void onScanCompleted(String path, Uri uri) {
					                Log.v("fiveseconds","file " + path + " was scanned seccessfully: " + uri);
					            }
					       });
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.copyFailed, Toast.LENGTH_LONG).show();
						}
					}
				}).show();
	}	
	
	private void doSharing() {
		// Each choice dismisses the sheet first, then saves to the gallery, starts video encoding,
		// or hands off to gifActivity, which must have been set through setGifActivity.
		ShareGifBottomDialogFragment shareBottomSheet = ShareGifBottomDialogFragment.create(new ShareGifBottomDialogFragment.ShareGifFragmentListener() {
			@Override
			public void onSave(ShareGifBottomDialogFragment fragment) {
				fragment.dismiss();
				doSaveToGallery();
			}

			@Override
			public void onSaveAsVideo(ShareGifBottomDialogFragment fragment) {
				fragment.dismiss();
				VideoEncodeTask vet = new VideoEncodeTask(gifActivity);
				vet.execute("");
			}

			@Override
			public void onUrl(ShareGifBottomDialogFragment fragment) {
				fragment.dismiss();
				// Passes true for the URL option and false for the file option below.
				gifActivity.doSharing(true);
			}

			@Override
			public void onFile(ShareGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doSharing(false);
			}

			@Override
			public void onCancel(ShareGifBottomDialogFragment fragment) {
				fragment.dismiss();
			}
		});

		shareBottomSheet.show(getActivity().getSupportFragmentManager(), "share_gif_fragment");

	}
	
	private void doEdit() {

		// show Bottom Sheet
		EditGifBottomDialogFragment editBottomSheet = EditGifBottomDialogFragment.create(new EditGifBottomDialogFragment.EditGifFragmentListener() {
			@Override
			public void onFilter(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doFilter();
			}

			@Override
			public void onFrames(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doEdit();
			}

			@Override
			public void onSpeed(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				// The button and label are looked up again from the stored root view, since only
				// the slider is kept in a field.
				Button btn = view.findViewById(R.id.save_button);
				btn.setVisibility(View.VISIBLE);
				TextView tv = view.findViewById(R.id.textView);
				tv.setVisibility(View.VISIBLE);
				speedSeekBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnnotate(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doText();
			}

			@Override
			public void onStickers(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doSticker();
			}

			@Override
			public void onCrop(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
				gifActivity.doCrop();
			}

			@Override
			public void onCancel(EditGifBottomDialogFragment fragment) {
				fragment.dismiss();
			}
		});

		editBottomSheet.show(getActivity().getSupportFragmentManager(), "edit_gif_fragment");
	}

	/**
	 * Returns the delay in milliseconds last chosen on the slider, or the loaded file's delay if
	 * the slider was not moved after loading.
	 */
	public int getDuration() {
		return duration;
	}

	public void setGifActivity(GifActivity gifActivity) {
		this.gifActivity = gifActivity;
	}
}
