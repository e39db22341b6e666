/*
 * Shows one GIF file full-screen as an animated view, either an app-owned GIF or an outside file
 * given by absolute path, and offers menu actions on it. onCreateView reads the whole file into
 * memory, hands the file to GifImageView and sizes the view from the first frame; onResume starts
 * the animation and refreshes the stored stats. The speed slider writes the shared duration field,
 * which both the live view and EncodeGifTask read. EncodeGifTask decodes the file, writes it back
 * over itself with the new frame delay, then closes the activity. Most edit and share actions are
 * forwarded to profileActivity (a GifActivity), which must be set before they are used.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import androidx.core.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.hzy.libnsgif.GifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class GifViewer extends Fragment {

	/**
	 * Path of the GIF being shown; it is the read source, the write target for re-encoding and the
	 * database lookup key.
	 */
	private String fullFilename;
	/**
	 * Last alert dialog shown by this fragment, kept so onStop can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Stays null when the file cannot be decoded; onResume, onStop and the slider all check for
	 * this.
	 */
	private GifImageView gifImageView = null;
	private GifActivity profileActivity;
	/**
	 * True when the GIF came in as an absolute path rather than from the app's own folder; it
	 * picks the menu and skips database updates.
	 */
	private boolean externalGIF;
	/**
	 * False when the fragment is opened with a non-empty "fromChooser" argument, which hides the
	 * default menu group.
	 */
	private boolean showActions = true;
	private SeekBar speedSeekBar;
	private View view;
	/**
	 * Frame delay in milliseconds chosen on the slider; it starts at 100 and is passed to the
	 * encoder on save.
	 */
	private int duration = 100;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.profile_gif, container, false);
		
		// An "absolutePath" argument takes precedence; otherwise the path is basePath and filename
		// joined with nothing between them, so basePath must end with a separator.
		String absolutePath = getArguments().getString("absolutePath");
		if(absolutePath != null) {
			fullFilename = absolutePath;
			externalGIF = true;
		} else {
		    String filename = getArguments().getString("filename");
		    String basePath = getArguments().getString("basePath");
		    fullFilename = basePath + filename;
		    externalGIF = false;
		}
	    
	    String showActionsStr = "";
	    if(getArguments().getString("fromChooser") != null) {
	    	showActionsStr = getArguments().getString("fromChooser");
	    }
	    // Only an absent or empty "fromChooser" leaves actions on; for example "1" turns them off
	    // and shows the saved toast below.
	    showActions = (showActionsStr.length() == 0);
	    
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    try {
			FileInputStream is = new FileInputStream(new File(fullFilename));
			int nRead;
			byte[] data = new byte[4096];

			while ((nRead = is.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}

			buffer.flush();
	        is.close();
	    } catch (Exception e) {
	    	Crashlytics.logException(e);
	    	getActivity().finish();
	    }

	    // Decoding the first frame both tests that the file is a readable image and gives the size
	    // used for layout.
	    Bitmap singleFrame = BitmapFactory.decodeFile(new File(fullFilename).getAbsolutePath());
	    if (singleFrame != null) {
	    	gifImageView = (GifImageView)view.findViewById(R.id.gif_image_view);
	    	gifImageView.loadFromFile(fullFilename);

			// Enlarge, then fit to the screen
	        DisplayMetrics displaymetrics = new DisplayMetrics();  
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    int dh = displaymetrics.heightPixels;
		    int dw = displaymetrics.widthPixels;
		    Log.d("5secondsapp", "dw = " + dw + "  dh =  " + dh);
		    ViewGroup.LayoutParams lp = gifImageView.getLayoutParams();
		    Log.d("5secondsapp", "w = " + lp.width + "  h =  " + lp.height);
		    
			int min;
		    // The frame is enlarged 2.5 times, then its longer side is capped to the screen and
		    // the other side scaled by the same ratio. For example, a 600x400 frame becomes
		    // 1500x1000; on a 1080 wide screen the width becomes 1080 and the height 1080*0.667,
		    // which is 720.
		    int w = (int)(singleFrame.getWidth()*2.5);
		    int h = (int)(singleFrame.getHeight()*2.5);
		    if(w >= h) {
		    	float ratio = h*1.0f/w;
		    	min = Math.min(w, dw);
	    		lp.width = min;
	    		lp.height = (int)(min*ratio);
		    } else if(h > w) {
		    	float ratio = w*1.0f/h;
		    	min = Math.min(h, dh);
		    	lp.height = min;
		    	lp.width = (int)(min*ratio);
		    }
		    gifImageView.setLayoutParams(lp);
		    
		    Log.d("fiveseconds", "w = " + lp.width + "  h =  " + lp.height);
		} else {
			Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.unableToOpen), Toast.LENGTH_SHORT).show();
			Crashlytics.log("ProfileActivity is unable to load GIF");
		}
	    
	    speedSeekBar = (SeekBar)view.findViewById(R.id.speed);
	    // The slider starts at the current duration, so it matches the delay the encoder would use
	    // unless moved.
	    speedSeekBar.setProgress(duration);
	    speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(gifImageView != null) {
					// The view uses the override for live preview, while the duration field keeps
					// the value for encoding.
					gifImageView.setFramesDisplayDuration(progress);
				}
				duration = progress;
			}
		});
	    // The speed controls start hidden; the Speed item in the edit dialog shows them.
	    Button saveButton = (Button)view.findViewById(R.id.save_button);
		saveButton.setVisibility(View.INVISIBLE);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setVisibility(View.INVISIBLE);
		speedSeekBar.setVisibility(View.INVISIBLE);
		
		setHasOptionsMenu(true);
	    try {
	    	// Errors are ignored because the hosting activity may have no action bar.
	    	getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	    } catch(Exception e) {}
	    
	    if(!showActions) {
	    	Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
	    }
	    
	    return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	    if(gifImageView != null) {
	    	gifImageView.startAnimation();
	    	
	    	if(externalGIF == false) {
		    	// Update db
				Gif gifDB = Gif.find(fullFilename);
		    	// Total length is per-frame duration in milliseconds times frame count. For
		    	// example, 100 ms and 30 frames give "3.0s / 30fr.".
		    	String dur = String.format("%.1f", gifImageView.getDelay() / 1000.0 * gifImageView.getFrameCount());
		    	String stats = dur + "s / " + gifImageView.getFrameCount() + "fr.";
		    	Gif.updateGif(gifDB.getId(), stats, gifDB.getMediaUrl());
	    	}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (gifImageView != null) {
			gifImageView.stopAnimation();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onDestroy() {
		if(view != null)
			Util.unbindDrawables(view);
    	
    	// Drawables are unbound from the view tree first, then a collection is requested, so that
    	// bitmap memory can be freed before the fragment goes away.
    	System.gc();
    	super.onDestroy();
	}
	
	/**
	 * Runs when the save button is pressed. It hides the speed controls again and starts
	 * re-encoding on a background task.
	 */
	public void btnSaveClick(View v) {
		Button saveButton = (Button)view.findViewById(R.id.save_button);
		saveButton.setVisibility(View.INVISIBLE);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setVisibility(View.INVISIBLE);
		speedSeekBar.setVisibility(View.INVISIBLE);
		new EncodeGifTask().execute("");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Outside GIFs get a separate menu; app-owned GIFs get the full profile menu.
		if(externalGIF == false) {
			inflater.inflate(R.menu.profile, menu);
		} else {
			inflater.inflate(R.menu.external_profile, menu);
		}
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The default group can only be hidden for app-owned GIFs, because only their menu is
		// built from R.menu.profile.
		if(externalGIF == false) {
			if(showActions) {
				menu.setGroupEnabled(R.id.default_profile_menu, true);
				menu.setGroupVisible(R.id.default_profile_menu, true);
			} else {
				menu.setGroupEnabled(R.id.default_profile_menu, false);
				menu.setGroupVisible(R.id.default_profile_menu, false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    case R.id.add_gif:
	    	doAdd();
	    	break;
	    case R.id.save_to_gallery:
	    	doSaveToGallery();
	    	break;
	    case R.id.edit:
	    	doEdit();
	    	break;
	    case R.id.share_button:
	    	doSharing();
	    	break;
		// Home returns true at once; the other items fall through to the superclass after their
		// action runs.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	private void doSaveToGallery() {
		dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle(getActivity().getApplicationContext().getResources().getString(R.string.saveGif))
        .setMessage(getActivity().getApplicationContext().getResources().getString(R.string.saveGifGallery))
        .setNegativeButton(getActivity().getApplicationContext().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ignore, just dismiss
                    }
                })
        .setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The file is copied under its own name into the public Pictures
                    	// directory. A failure shows the copy-failed message.
                    	String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
						String filename = fullFilename.substring(fullFilename.lastIndexOf('/')+1, fullFilename.length());
						try {
							String newFilePath = path + File.separator + filename;
							Util.copy(new File(fullFilename), new File(newFilePath));
							
							// Notify the media scanner of the new file
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							File f = new File(newFilePath);
							Uri contentUri = Uri.fromFile(f);
							mediaScanIntent.setData(contentUri);
							getActivity().sendBroadcast(mediaScanIntent);
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.copyFailed, Toast.LENGTH_LONG).show();
						}
                    }
                })
       .show();
	}
	
	/**
	 * Copies an outside GIF into fileManager.fiveSecondsPath(), writes a JPEG thumbnail under
	 * fileManager.thumbnailPath(), then adds a database row. Any failure while copying or writing
	 * the thumbnail shows the error dialog instead of adding the row.
	 */
	private void doAdd() {
		// Get file and copy it to the default 5secondsapp directory
		String filename = fullFilename.substring(fullFilename.lastIndexOf('/')+1, fullFilename.length());
		String newGifFilename = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + filename;
		File newFile = new File(newGifFilename);
		File externalFile = new File(fullFilename);
		boolean error = false;
		try {
			FiveSecondsApplication.fileManager.copy(externalFile, newFile);

			// Create thumbnail
			Bitmap gifBitmap = BitmapFactory.decodeFile(newGifFilename);
			// Only the extension changes: a name such as "gifs_red.gif" keeps its "gifs", as the row's thumbnail path does.
			String thumbFilename = newGifFilename.replace(FiveSecondsApplication.fileManager.fiveSecondsPath(), FiveSecondsApplication.fileManager.thumbnailPath())
								   .replace(".gif", ".jpg");
			// The thumbnail is the first frame, saved at JPEG quality 100, and the bitmap is
			// recycled once it has been written.
			Util.storeImage(gifBitmap, thumbFilename);
			gifBitmap.recycle();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e("fiveseconds", e.toString());
			error = true;
		}
		
		if(error) {
			cannotCopyGIFDialog();
		} else {
			// Save record to database
			String dbFilename = filename.replace(".gif", "");
			String dur = String.format("%.1f", gifImageView.getFrameCount() * (gifImageView.getDelay()/1000.0));
	    	String stats = dur + "s / " + gifImageView.getFrameCount() + "fr.";
			Gif.create(dbFilename, stats);
			
			showSuccessDialog();
		}
	}
	
	public void cannotCopyGIFDialog() {
		dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle(getActivity().getApplicationContext().getResources().getString(R.string.error))
        .setMessage(getActivity().getApplicationContext().getResources().getString(R.string.errorSaving))
        .setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        .show();
	}
	
	public void showSuccessDialog() {
		dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle(getActivity().getApplicationContext().getResources().getString(R.string.success))
        .setMessage(getActivity().getApplicationContext().getResources().getString(R.string.saved))
        .setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        .show();
	}

	/**
	 * Lists share targets, with the localized "more" entry last. Picking "more" opens a second
	 * dialog that asks profileActivity to share either the file (false) or a link (true).
	 */
	private void doSharing() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("Facebook");
		al.add("Tumblr");
		al.add("Pinterest");
		final String moreString = profileActivity.getApplicationContext().getResources().getString(R.string.more);
		al.add(moreString);
		final String[] items = al.toArray(new String[al.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(R.string.success);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if(items[item].equalsIgnoreCase("facebook")) {
					profileActivity.shareFacebook();
				} else if(items[item].equalsIgnoreCase("twitter")) {
					profileActivity.shareTwitter();
				} else if(items[item].equalsIgnoreCase("tumblr")) {
					profileActivity.shareTumblr();
				} else if(items[item].equalsIgnoreCase("pinterest")) {
					profileActivity.sharePinterest();
				} else if(items[item].equalsIgnoreCase(moreString)) {
					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(R.string.sharing)
			        .setMessage(R.string.shareFileOrLink)
			        .setNeutralButton(R.string.shareFile, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	profileActivity.doSharing(false);
			            }
			        })
			        .setPositiveButton(R.string.shareLink, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	profileActivity.doSharing(true);
			            }
			        })
			        .show();
				}
		    }
		}).show();
	}
	
	/**
	 * The menu entries are localized strings, so a choice is matched by comparing against those
	 * same strings rather than by its index.
	 */
	private void doEdit() {
		final String filterString = profileActivity.getApplicationContext().getResources().getString(R.string.filter);
		final String framesString = profileActivity.getApplicationContext().getResources().getString(R.string.frames);
		final String speedString = profileActivity.getApplicationContext().getResources().getString(R.string.speed);
		final String annotateString = profileActivity.getApplicationContext().getResources().getString(R.string.annotate);
		final String stickersString = profileActivity.getApplicationContext().getResources().getString(R.string.stickers);
		final String[] items = {filterString, framesString, speedString, annotateString, stickersString};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(R.string.select);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if(items[item].equalsIgnoreCase(filterString)) {
		    		profileActivity.doFilter();
		    	} else if(items[item].equalsIgnoreCase(framesString)) {
		    		profileActivity.doEdit();
		    	} else if(items[item].equalsIgnoreCase(speedString)) {
		    		Button saveButton = (Button)view.findViewById(R.id.save_button);
		    		saveButton.setVisibility(View.VISIBLE);
		    		TextView textView = (TextView)view.findViewById(R.id.textView);
		    		textView.setVisibility(View.VISIBLE);
		    		speedSeekBar.setVisibility(View.VISIBLE);
		    	} else if(items[item].equalsIgnoreCase(annotateString)) {
		    		profileActivity.doText();
		    	} else if(items[item].equalsIgnoreCase(stickersString)) {
		    		profileActivity.doSticker();
		    	}
		    }
		}).show();
	}
	
	/**
	 * Rewrites the GIF on disk with every frame given the slider delay. It shows a progress dialog
	 * and locks orientation while it runs, then closes the activity when done.
	 */
	private class EncodeGifTask extends AsyncTask<String, Integer, Void> {
		/**
		 * Shadows the fragment's dialog field; it holds only this task's progress dialog.
		 */
		private ProgressDialog dialog;
		private Integer rotateDegrees;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog.setMessage(profileActivity.getApplicationContext().getResources().getString(R.string.processing));
		    dialog.setIndeterminate(false);
		    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    dialog.setProgress(0);
		    dialog.setCancelable(false);
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		    Util.lockOrientation(getActivity());
		}
		
		private void encodeGif(GifDecoder decoder) {
			BurstLinker encoder = new BurstLinker();
			Log.d("fiveseconds", "encoder duration: " + duration);
			// Re-encode every frame of the GIF with the new delay
			try {
				int total = decoder.getFrameCount();
				for(int i=0; i<total; i++) {
					decoder.decodeFrame(i);
					Bitmap decoderBitmap = decoder.getBitmap();
					// Opening the output on the first frame truncates fullFilename, which is why
					// doInBackground loads the whole file into memory first.
					if(i == 0)
						encoder.init(decoderBitmap.getWidth(), decoderBitmap.getHeight(), fullFilename);
					encoder.connect(decoderBitmap, Constants.QUANTIZER, Constants.DITHER, 0, 0, duration);
					
					// Progress is the share of frames done, as a percentage; for example, frame 10
					// of 40 gives 25.
					int progress = (int)(((float)(i+1) / total) * 100.0);
					Log.d("fiveseconds", progress + "");
					publishProgress(progress);
				}
				encoder.release();
				FlurryAgent.logEvent("Speed Changed");
				dialog.dismiss();
		    } catch (GifEncodeException e) {
		        Log.d("fiveseconds", "encode exception", e);
		    }
		}
		
		@Override
		protected Void doInBackground(String... params) {
			GifDecoder decoder = new GifDecoder();
			// load reads the whole file before decoding because the encoder later overwrites
			// the same path.
			decoder.load(fullFilename);
			
			encodeGif(decoder);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
	    	dialog.setProgress(progress[0]);
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			try{
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch(final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				dialog = null;
			}
			Util.unlockOrientation(getActivity());
			getActivity().finish();
		}
	}
	
	public void setProfileActivity(GifActivity profileActivity) {
		this.profileActivity = profileActivity;
	}
}
