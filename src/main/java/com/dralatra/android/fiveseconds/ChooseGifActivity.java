/*
 * Imports a GIF that arrives through a view or send intent. The intent's Uri is resolved to a
 * source file, refusing plain paths that fall inside the app's data directory. The file is copied
 * to a newly generated filename, and a JPEG thumbnail is written from its decoded image. The copy
 * is then passed to Gif.create and shown in a GifFragment. Any failure along the way shows an
 * error dialog whose OK button finishes the activity.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class ChooseGifActivity extends AppCompatActivity {
	AlertDialog		dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_gif);
	
		GifFragment gifFragment = new GifFragment();
		Intent intent = getIntent();
		Uri gifUri = null;
		// stays set unless the gif is copied and its thumbnail written
		boolean showCannotOpenGIFDialog = true;
		File srcGifFile=null, gifFile=null;
			
		if(intent!=null){

			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				gifUri = intent.getData();
			}else if (Intent.ACTION_SEND.equals(action)) {
				gifUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			if(gifUri != null){
				// Content Uris go through the Util helper; every other scheme is treated as a
				// plain file path.
				if ("content".equals(gifUri.getScheme())) {
					srcGifFile = Util.getFileFromUri(getApplicationContext(), gifUri);

				}else{
					File candidate = new File(gifUri.getPath());
					// A path that canonicalizes into the app's own data directory is refused, so
					// srcGifFile stays null and the error dialog is shown.
					if (!isInsideAppData(candidate)) {
						srcGifFile = candidate;
					} else {
						Log.e(Constants.APP_TAG,"gifUri refers to application data: " + gifUri);
					}
				}
			}else{
				Log.e(Constants.APP_TAG,"null gifUri for import gif");
				showCannotOpenGIFDialog = true;
			}
		}
	
		String gifFilename = Util.genGifFilename();
		if(srcGifFile != null){
			// The generated filename is used directly as the destination path, and the thumbnail
			// is written to a path derived from it.
			gifFile = new File(gifFilename);
			try {
				
				// copy gif to new location
				Util.copy(srcGifFile, gifFile);
				
				// create thumbnail bitmap
				Bitmap bitmap = BitmapFactory.decodeFile(gifFilename);			
				Util.storeImage(bitmap, Util.thumbFileForGifFilename(gifFilename));
				bitmap.recycle();
				// The flag is cleared only when the copy, decode and thumbnail write all finish
				// without throwing.
				showCannotOpenGIFDialog = false;
				
			}catch (Exception e) {
				Log.e(Constants.APP_TAG,e.toString());
				showCannotOpenGIFDialog = true;
			}			
		}
		
		if(showCannotOpenGIFDialog){
			cannotOpenGIFDialog();
		}else{  // gifFile != null
			Gif.create(gifFilename.replaceAll(".gif", ""));

			Bundle args = new Bundle();
			// The fragment builds its path from basePath plus filename; fromChooser marks that it
			// was opened from this import flow.
			args.putString("basePath", FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator);
			args.putString("filename", gifFile.getName());
			args.putString("fromChooser", "1");

			gifFragment.setArguments(args);
			
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, gifFragment).commit();
		}
	}

	
	/**
	 * A separator is appended to both paths so that a sibling directory does not pass the prefix
	 * test, for example /data/app2/x against /data/app/. If canonicalization fails, the file
	 * counts as inside and is refused.
	 */
	private boolean isInsideAppData(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return (file.getCanonicalPath() + File.separator).startsWith(dataDir);
		} catch (IOException e) {
			return true;
		}
	}

    public void cannotOpenGIFDialog() {
		    	
		dialog = new AlertDialog.Builder(this).setTitle(this.getApplicationContext().getResources().getString(R.string.error)).setMessage(this.getApplicationContext().getResources().getString(R.string.unableToOpen)).setPositiveButton(this.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ChooseGifActivity.this.finish();
			}
		}).show();

    }

	@Override
	public void onStop(){
		// Dismissing the dialog on stop keeps it from outliving the activity's window.
		super.onStop();
		if(dialog != null)
			if(dialog.isShowing())	
				dialog.dismiss();	
	}	
	
}
