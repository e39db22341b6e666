/*
 * Lets the user pick images from the device's media store in a grid, then sends the picked file
 * paths to GifFromImageProcessor to build an animated GIF. onCreate starts a background thread
 * that reads every image path from the internal and external stores. It then adds the paths to
 * imageUrls on the UI thread, and the adapter reads that list by position. Taps change both the
 * grid's checked state and imageSelectedOrder, and imageSelectedOrder only drives the number
 * badges. The choose button collects the checked paths and starts the service with a Messenger.
 * GifFromImageCreationHandler then shows progress, sends a broadcast, finishes the activity and
 * unlocks orientation.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoSelectActivity extends BaseActivity{

	private ImageAdapter imageAdapter;
	private ArrayList<String> imageUrls;

	private GridView gridView;

	/**
	 * Grid positions in the order they were checked, with no duplicates; a badge number is its
	 * index here plus one.
	 */
	private ArrayList<Integer> imageSelectedOrder;

   private AlertDialog dialog;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
 	 setContentView(R.layout.activity_photo_select);
      rootView = this.findViewById(R.id.MultiPhotoSelectView);
      
      
      imageSelectedOrder = new ArrayList<Integer>();
      imageUrls = new ArrayList<String>();

      // Load the image paths from both external and internal storage in the background
      final Thread t = new Thread(new Runnable() {
          public void run() {
              Cursor imagecursor = null;
              Cursor imagecursor2 = null;
              try {
                   final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                   final String orderBy = MediaStore.Images.Media.DATE_TAKEN+" DESC";
                   
                   // Both stores are queried with the same columns and newest-first order, so the
                   // merged rows stay in a single column layout.
                   imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                          columns, null, null, orderBy);
                   imagecursor2 = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                           columns, null, null, orderBy);
                   
                   // With both cursors, the internal rows come first and then the external ones.
                   // If only the external cursor exists it is kept as is. Otherwise the internal
                   // one is used, and if it is null too the thread returns and the grid stays
                   // empty.
                   if(imagecursor!=null&&imagecursor2!=null)
                   {
                       final Cursor[] c = {imagecursor2,imagecursor};
                       imagecursor = new MergeCursor(c);
                   }
                   else if (imagecursor != null) {
                   }
                   else {
                       imagecursor = imagecursor2;
                   }
                   
                  
              } catch (final Exception e) {
                  Log.d("fiveseconds", e.getLocalizedMessage());
              }
              final Cursor c = imagecursor;
              if (c == null) {
                  return;
              }
              
              // Paths are added in cursor order, so position i in the grid always matches row i of
              // the merged cursor; the grid gets them on the UI thread, with a data-change notice.
              final ArrayList<String> paths = new ArrayList<String>();
              for (int i = 0; i < c.getCount(); i++) {
                 c.moveToPosition(i);
                 
                 final int dataColumnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                 paths.add(c.getString(dataColumnIndex));
                 System.out.println("=====> Array path => " + paths.get(i));
              }
              c.close();
              // The runnable is posted from this background thread, so it runs on the UI thread
              // only after onCreate returns; by then imageAdapter has been assigned, although it
              // is created after t.start().
              runOnUiThread(new Runnable() {
                  public void run() {
                      imageUrls.addAll(paths);
                      imageAdapter.notifyDataSetChanged();
                  }
              });
         }
     });

     t.start();
      
      imageAdapter = new ImageAdapter(this);

      gridView = (GridView) findViewById(R.id.gridview);
      gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
      gridView.setAdapter(imageAdapter);
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // In multiple-choice mode the grid toggles the checked state before it calls this
            // listener, so true means the item was just checked. For example, tapping positions 5,
            // 2 and then 5 again gives [5], then [5, 2], then [2].
            if(gridView.getCheckedItemPositions().get(position) == true)
               imageSelectedOrder.add(position);
            else {
               int index = imageSelectedOrder.indexOf(position);
               // index is a primitive int, so this removes by index, not by value.
               imageSelectedOrder.remove(index);
            }
            
            
            // Redraws every cell so the remaining badges are renumbered after a removal.
            imageAdapter.notifyDataSetChanged();
         }
      });
      
      
      try {
   		getActionBar().setDisplayHomeAsUpEnabled(true);
   	} catch (final Exception e) {
   	}
   }  

   /**
    * Reads imageUrls and imageSelectedOrder from the enclosing activity, so it must be used after
    * onCreate has set them.
    */
   public class ImageAdapter extends BaseAdapter {
      
      Context mContext;
      LayoutInflater mInflater;

      public ImageAdapter(Context mCon) {
         mContext = mCon;
         mInflater = LayoutInflater.from(mCon);
      }

      @Override
      public int getCount() {
         return imageUrls.size();
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         // The position doubles as the item id; getItem returns no object, so callers work with
         // positions only.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_photo, null);
         }

         final ImageView ivImage = (ImageView) convertView.findViewById(R.id.frame_image);

         final TextView textView = (TextView) convertView.findViewById(R.id.frame_textview);
         textView.setVisibility(View.VISIBLE);
         
         final TextView textViewGif = (TextView) convertView.findViewById(R.id.frame_giftag);
         
         // Cleared first because convertView may be a recycled cell that still shows another
         // item's badge.
         textView.setText("");
         if(imageSelectedOrder.size() > 0) {
            int index = imageSelectedOrder.indexOf(position);
            // With imageSelectedOrder [5, 2], position 2 shows "2" and position 5 shows "1".
            if(index != -1)
               textView.setText(index + 1 + "");
         }
         
         final String filename = imageUrls.get(position);
         Glide.with(PhotoSelectActivity.this)
	         .load("file://" + filename)
	         .placeholder(R.drawable.no_photo)
	         .into(ivImage)
	         ;
      
         // show a tag on the animated gifs
         if(imageUrls.get(position).endsWith(".gif")) {
        	 textViewGif.setVisibility(View.VISIBLE);
         } else {
        	 textViewGif.setVisibility(View.GONE);  
         }
         
        return convertView;
      }
   }

   @Override
	protected void onStop() {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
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

   public void btnChoosePhotosClick(View v) {

      final ArrayList<String> imagesSelected = new ArrayList<String>();
      
      final SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
      // Walks the positions in grid order, so the list follows the cursor order and not the order
      // of taps.
      for (int i = 0; i < imageUrls.size(); i++){
         if(checkedItems.get(i, false) == true)
            imagesSelected.add(imageUrls.get(i));
      }

      // When nothing is checked, the screen closes without starting the service.
      if(imagesSelected.size() == 0)
      {
    	  
    	  finish();
    	  return;
      }
      
      // The reversed list starts with the last grid position; for example, checked positions 1, 4
      // and 7 are sent in the order 7, 4, 1.
      Collections.reverse(imagesSelected);
      
      
      Toast.makeText(this, getApplicationContext().getResources().getString(R.string.selected) + " " +imagesSelected.size(), Toast.LENGTH_SHORT).show();
      
      Log.d("PhotoSelectActivity", "Selected Items: " + imagesSelected.toString());

	   final Intent i1 = new Intent(this, GifFromImageProcessor.class);
      // The service reports back through this Messenger, which delivers each message to the
      // handler below on this thread.
      i1.putExtra("MESSENGER", new Messenger(new GifFromImageCreationHandler(this)));
      i1.putExtra("IMAGES", imagesSelected);
      
      String path = Util.genGifFilename();
      // Keeps only the text after the last '/', so "a/b/x.gif" becomes "x.gif"; if there is no
      // '/', the whole string is kept.
      path = path.substring(path.lastIndexOf('/')+1,path.length());
	   i1.putExtra("GIFFILENAME", path);
      
      startService(i1);
   }
   

   /**
    * Holds the activity weakly so a pending message does not keep a destroyed activity alive. It
    * owns its own progress dialog, which it shows on the first progress message.
    */
   private static class GifFromImageCreationHandler extends Handler {
	    ProgressDialog dialog;
	    
	    WeakReference<PhotoSelectActivity> weakActivity;
	   
      GifFromImageCreationHandler(PhotoSelectActivity ourActivity) {
    	  weakActivity = new WeakReference<PhotoSelectActivity>(ourActivity);
         dialog = new ProgressDialog(weakActivity.get());
         dialog.setMessage(ourActivity.getApplicationContext().getResources().getString(R.string.processing));
         dialog.setIndeterminate(false);
         dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         dialog.setCancelable(false);
         dialog.setCanceledOnTouchOutside(false);
         dialog.setProgress(0);
         // The orientation stays locked from the moment this handler is built until the completion
         // message unlocks it.
         Util.lockOrientation(ourActivity);
      }
      @Override
      public void handleMessage(Message msg) {
    	  PhotoSelectActivity ourActivity = weakActivity.get();
      	if (ourActivity == null || ourActivity.isFinishing() || ourActivity.isDestroyed()) {
      		// activity gone, no message
      		return;
      	}

         // short messages carry the progress percentage, longer ones signal completion
         String txt = msg.obj.toString();
         // Any text of up to three characters, such as "0" or "100", counts as progress. Short
         // text that is not a number still shows the dialog, but the parse error is ignored and
         // the bar does not move.
         if (txt.length() <= 3) {
            if (!dialog.isShowing()) {
               dialog.show();
            }
            try {
               Integer percentage = Integer.valueOf(txt);
               dialog.setProgress(percentage);
            } catch (Exception e) {
            }
         } else {

            try {
               if (dialog != null && dialog.isShowing()) {
                  dialog.dismiss();
                  
               }
            } catch (Exception e) {
            } finally {
               dialog = null;
            }

            // Send the broadcast intent
        	final Intent broadcast = new Intent("gif_update");
         
        	LocalBroadcastManager.getInstance(ourActivity).sendBroadcast(broadcast);
         
        	// After finish(), isFinishing() is true, so the check at the top of handleMessage
        	// drops any later message.
        	ourActivity.finish();
            weakActivity.get().logEvent("Animated .GIF Created", "photos");
            Util.unlockOrientation(ourActivity);
         }
      }
   };
}
