/*
 * Lets the user check frames of a GIF and returns their indexes to the caller. The GIF at the path
 * given in the "gifFilename" extra is loaded with GifDecoder, which serves both the frame count
 * and each frame's bitmap, decoded on request. The checked positions live in the adapter, which is
 * created once so the choices survive a resume. Done collects every checked index below the frame
 * count into a "selected" integer list and finishes with RESULT_OK.
 */
package com.dralatra.android.fiveseconds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.hzy.libnsgif.GifDecoder;

import java.util.ArrayList;

/**
 * Activity for selecting frames of a GIF
 */
public class FrameSelectActivity extends BaseActivity implements
		ImageRecyclerAdapter.ItemClickListener, ImageRecyclerAdapter.HasFrameActivity {

	private RecyclerView recyclerView;
	private ImageRecyclerAdapter imageAdapter;
	private ItemTouchHelper mItemTouchHelper;
	private GifDecoder decoder;
	private boolean keepOriginal;

	private String gifFileName;

	/**
	 * When the activity is created set the layout for this screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame_select);
		rootView = findViewById(R.id.frame_select_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent i = getIntent();
		gifFileName = i.getStringExtra("gifFilename");
		
		// A new decoder is built and the GIF loaded again on each resume; frame 0 is decoded
		// straight after loading.
		decoder = new GifDecoder();
		decoder.load(gifFileName);
		decoder.decodeFrame(0);

		recyclerView = (RecyclerView) findViewById(R.id.framegrid);
		recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.grid_columns_secondary)));

		// The adapter holds the checked frames, so it is made once and kept when the screen resumes.
		if (imageAdapter == null) {
			imageAdapter = new ImageRecyclerAdapter(this);
			imageAdapter.setClickListener(this);
		}
		recyclerView.setAdapter(imageAdapter);
		
		// A fresh touch helper is attached on each resume, even when the adapter is reused.
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(imageAdapter);
	    mItemTouchHelper = new ItemTouchHelper(callback);
	    mItemTouchHelper.attachToRecyclerView(recyclerView);

	    Button doneButton = (Button)findViewById(R.id.frame_select_done_button);
	    doneButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Handles menu item selection.  Captures the Home button and navigates up.
	 */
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
	public void onItemClick(View view, int position) {
		SparseBooleanArray mChecked = imageAdapter.getCheckedItemPositions();
		
	    for (int i = 0; i < decoder.getFrameCount(); i++) {
	        if (mChecked.get(i)) {
	            break;
	        }
	    }   
		
	}
	
	/**
	 * Indexes come out in ascending order, e.g. checking frames 4 and 1 returns [1, 4]; with none
	 * checked the list is empty but the result is still RESULT_OK.
	 */
	public void btnDoneClick(View v) {
		SparseBooleanArray mChecked = imageAdapter.getCheckedItemPositions();
		ArrayList<Integer> selected = new ArrayList<Integer>();
		
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			if (mChecked.get(i, false)) {
				selected.add(i);
			}
		}
		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("selected", selected);
        setResult(RESULT_OK, intent);
        this.finish();
	}
	
	public void btnSelectAllClick(View v) {
		
		// Writes an entry for every frame, then one notifyDataSetChanged redraws the whole grid so
		// the checks show.
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			imageAdapter.getCheckedItemPositions().put(i, true);
		}
		imageAdapter.notifyDataSetChanged();
	}

	public void btnSelectNoneClick(View v) {
		
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			imageAdapter.getCheckedItemPositions().put(i, false);
		}
		imageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public int getFrameCount() {
		return decoder.getFrameCount();
	}

	@Override
	public Bitmap getFrame(int position) {
		decoder.decodeFrame(position);
		return decoder.getBitmap();
	}

}
