/*
 * Opens a GIF named by the "uri" string extra, a file URI, inside a GifViewer fragment. The URI is
 * turned into a File, and its absolute path is passed as the "absolutePath" argument, so the
 * viewer treats the GIF as outside the app. No GifActivity is attached to the viewer. The save
 * button's layout click handler is forwarded to the fragment, which runs the re-encoding.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.URI;

public class GiphyProfileActivity extends FragmentActivity {

		// Shows a GIF given by the "uri" extra in a GifViewer fragment
		
		private final static int CONTENT_VIEW_ID = 10101010;
		
		private AlertDialog framesAlertDialog;
		/**
		 * Created in onCreate and kept so btnSaveClick can reach it.
		 */
		GifViewer gifViewer = null; 
		
		// Called when the activity is first created. 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    gifViewer = new GifViewer();
		    
		    String uriString = getIntent().getStringExtra("uri");
		    
		    URI uri = null;
		    try {
		    	uri = new URI(uriString);
		    } catch (Exception e) {}
		    
		    // The File(URI) constructor accepts only absolute file: URIs.
		    File f = new File(uri);
		    
		    if(f.exists()) {
		    	
		    	String absolutePath = f.getAbsolutePath();
			    
			    Bundle bundle = new Bundle();
			    // Passing absolutePath makes GifViewer set externalGIF and show the outside-file
			    // menu.
			    bundle.putString("absolutePath", absolutePath);
			    gifViewer.setArguments(bundle);
			    
			    gifViewer.setProfileActivity(null);
			    this.initFragment(gifViewer);
			} else {
				Crashlytics.log("Unable to present GIF - URI does not exist");
			}
			
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch(Exception e) {}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    boolean ret;
		    switch(item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		    }
			return ret;
		}
		
		@Override
		protected void onResume() {
			super.onResume();
		}
		
		protected void initFragment(Fragment f) {
			// Insert the fragment by replacing any existing fragment
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// The fragment goes straight into the window content area, so this activity needs no
			// layout of its own.
			ft.replace(android.R.id.content, f);
			ft.commit();
		}
		
		@Override
	    protected void onStop() {
			super.onStop();
			if(framesAlertDialog != null) {
				framesAlertDialog.dismiss();
			}
		}
		
		/**
		 * Needed because layout onClick handlers are looked up on the activity, not on the
		 * fragment.
		 */
		public void btnSaveClick(View v) {
			// EncodeGifTask dispatched from within
			gifViewer.btnSaveClick(v);
		}
}
