/*
 * Shows the frames of one GIF, stored as numbered JPEG files in a temp directory, as a grid, and
 * starts the background tasks that save, rotate, reorder or process them. onResume reads the GIF
 * name, id, frame delay and frame count from the launching intent and rebuilds the grid, adapter
 * and drag helper each time the screen resumes. Checking frames in the grid switches the button
 * bar between a selection mode (save, delete) and an edit mode (rotate, reorder, add). Adding a
 * colour frame writes a new JPEG after the last one, moves it to the front and leaves the screen
 * in reorder mode, so the new order is kept only once reorder save runs ReorderGifTask.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dralatra.android.fiveseconds.task.ReorderGifTask;
import com.dralatra.android.fiveseconds.task.RotateGifTask;
import com.dralatra.android.fiveseconds.task.SaveImageTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FrameActivity extends BaseActivity implements
		ImageRecyclerAdapter.ItemClickListener, ImageRecyclerAdapter.HasFrameActivity {

	private RecyclerView recyclerView;
	
	/**
	 * Set to -1 when the intent has no "id" extra.
	 */
	private long originalGifId;
	/**
	 * Both counts default to 0 when the extra is missing; frameCount bounds every loop over
	 * checked positions and grows by one per added frame.
	 */
	private Integer frameDelay;
	private Integer frameCount;
	/**
	 * Set by the delete dialog just before its task starts, so the choice is in place when the
	 * task runs.
	 */
	private boolean keepOriginal;
	
	private Button rotateButton;
	private Button reorderButton;
	private Button addButton;
	private Button saveReorderButton;
	private Button cancelReorderButton;
	
	private ImageRecyclerAdapter imageAdapter;
	private ItemTouchHelper mItemTouchHelper;
	
	/**
	 * Directory holding the frames as 0.jpg, 1.jpg, and so on; getFrame and addFrameWithColor both
	 * build file names from it.
	 */
	private String tempPath;
	
	/**
	 * Only controls the hint toast: once true, later reorder clicks skip it until cancel clears
	 * it.
	 */
	private boolean reorder;
	
	AlertDialog alertDialog;
	/**
	 * Holds whichever dialog opened last, rotate or colour picker, so onStop can dismiss it.
	 */
	Dialog dialog;
	
	private String gifFileName;

	/**
	 * When the activity is created set the layout for this screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		rootView = findViewById(R.id.frame_activity);
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch(Exception e) {
			// No home display in this mode							
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent i = getIntent();
		gifFileName = i.getStringExtra("gifFilename");
		originalGifId = i.getLongExtra("id", -1);
		frameDelay = i.getIntExtra("frameDelay", 0);
		frameCount = i.getIntExtra("frameCount", 0);
		
		// The temp path is worked out again from the intent on each resume, so it always matches
		// the current GIF name.
		tempPath = FiveSecondsApplication.fileManager.tempPathForGif(gifFileName, false);
		
		recyclerView = (RecyclerView) findViewById(R.id.framegrid);
		recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.grid_columns_secondary)));

		// A new adapter on each resume starts with no frames checked and no drag allowed.
		imageAdapter = new ImageRecyclerAdapter(this);
		imageAdapter.setClickListener(this);
		recyclerView.setAdapter(imageAdapter);
		
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(imageAdapter);
	    mItemTouchHelper = new ItemTouchHelper(callback);
	    mItemTouchHelper.attachToRecyclerView(recyclerView);

		rotateButton = (Button) findViewById(R.id.rotate_button);
		reorderButton = (Button)findViewById(R.id.reorder_button);
		addButton = (Button)findViewById(R.id.add_frame_button);
		
		((Button)findViewById(R.id.delete_button)).setVisibility(View.INVISIBLE);
		((Button)findViewById(R.id.save_image_button)).setVisibility(View.INVISIBLE);

		cancelReorderButton = (Button)findViewById(R.id.cancel_reorder_button);
		cancelReorderButton.setVisibility(View.INVISIBLE);
		saveReorderButton = (Button)findViewById(R.id.save_reorder_button);
		saveReorderButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onItemClick(View view, int position) {
		// SparseBooleanArray.get returns false for positions never set, so unchecked and
		// never-touched frames look the same.
		SparseBooleanArray mChecked = imageAdapter.getCheckedItemPositions();
		boolean show = false;
		
		Button deleteButton = (Button)findViewById(R.id.delete_button);
		Button saveButton = (Button)findViewById(R.id.save_image_button);
		
		// Every click first resets the bar to edit mode, hiding the reorder save and cancel
		// buttons, then switches to selection mode only if some frame in 0..frameCount-1 is
		// checked.
		saveReorderButton.setVisibility(View.INVISIBLE);
		cancelReorderButton.setVisibility(View.INVISIBLE);
		rotateButton.setVisibility(View.VISIBLE);
		reorderButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.VISIBLE);
		
		deleteButton.setVisibility(View.INVISIBLE);
		saveButton.setVisibility(View.INVISIBLE);
		
		for (int i = 0; i < frameCount; i++) {
			if (mChecked.get(i)) {
				show = true;
				break;
			}
		}
		
		if (show) {
			saveButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			rotateButton.setVisibility(View.INVISIBLE);
			reorderButton.setVisibility(View.INVISIBLE);		
			addButton.setVisibility(View.INVISIBLE);
		}
    }

	/**
	 * Stop the dialog if running
	 */
	@Override
	protected void onStop() {
		// Dialogs still showing when the activity stops would outlive its window, so both stored
		// dialogs are closed here.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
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
	
	public void btnSaveImageClick(View v) {
		// The "yes" label is on the negative button and "cancel" on the positive one, so the
		// listeners follow the labels, not the button roles.
		alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.saveImage)
		.setMessage(R.string.saveSelectedImages)
		.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new SaveImageTask(FrameActivity.this).execute("");
			}
		})
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel....do nothing
			}
		})
		.show();
	}

	/**
	 * Delete Button click handler.
	 * 
	 * Checks to make sure something is selected and asks whether to
	 * keep the original.  Starts a background task to process the selected frames.
	 */
	public void btnDeleteClick(View v) {
		// Checks positions 0..frameCount-1; if none is checked the screen closes without asking
		// anything.
		SparseBooleanArray mChecked = imageAdapter.getCheckedItemPositions();
		boolean itemsSelected = false;
		
		for (int i = 0; i < frameCount; i++) {
			if (mChecked.get(i, false)) {
				itemsSelected = true;
				break;
			}
		}
		
		if (!itemsSelected) {
			finish();
			return;
		}
		
		// Both the yes and no answers start the same task with an empty argument; they differ only
		// in keepOriginal.
		alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.keepOriginal)
		.setMessage(R.string.keepOriginal)
		.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				keepOriginal = true;
				new RotateGifTask(FrameActivity.this).execute("");
			}
		})
		.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				keepOriginal = false;
				new RotateGifTask(FrameActivity.this).execute("");
			}
		})
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel....do nothing
			}
		}).show();
	}
	
	/**
	 * Add a frame to the gif animation
	 */
	public void btnAddClick(View v) {
		showColorPicker();
	}

	/**
	 * Accessors that expose the intent values and the delete choice to code holding this activity,
	 * such as the tasks built with it.
	 */
	public long getOriginalGifId() {
		return originalGifId;
	}

	public Integer getFrameDelay() {
		return frameDelay;
	}

	public boolean isKeepOriginal() {
		return keepOriginal;
	}

	@Override
	public int getFrameCount() {
		return frameCount;
	}
	
	@Override
	public Bitmap getFrame(int position) {
		return BitmapFactory.decodeFile(tempPath + File.separator + position + ".jpg");
	}

	public ImageRecyclerAdapter getImageAdapter() {
		return imageAdapter;
	}
	
	/**
	 * Enters reorder mode: dragging is allowed on the adapter and the rotate and reorder buttons
	 * give way to save and cancel; the add button stays visible.
	 */
	public void btnReorderClick(View v) {
		if(!reorder) {
			Toast.makeText(this, R.string.reorder, Toast.LENGTH_SHORT).show();

		}
		reorder = true;
	    imageAdapter.setAllowDrag(true);
		
		rotateButton.setVisibility(View.INVISIBLE);
		reorderButton.setVisibility(View.INVISIBLE);
		saveReorderButton.setVisibility(View.VISIBLE);
		cancelReorderButton.setVisibility(View.VISIBLE);
	}
	
	public void btnReorderSaveClick(View v) {
		// Passes the adapter's current position list, which drags and added frames have changed,
		// to the task that writes the new order.
		new ReorderGifTask(this, imageAdapter.getPositionList()).execute("");
	}

	public void btnReorderCancelClick(View v) {
		// Drops drag mode and restores the buttons only; items already dragged are not moved back
		// here.
		reorder = false;
	    imageAdapter.setAllowDrag(false);

		rotateButton.setVisibility(View.VISIBLE);
		reorderButton.setVisibility(View.VISIBLE);
		saveReorderButton.setVisibility(View.INVISIBLE);
		cancelReorderButton.setVisibility(View.INVISIBLE);
	}
	
	public void btnRotateClick(View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.degrees);

		ListView modeList = new ListView(this);
		// The list index picks the angle: 0, 1 and 2 send "90", "180" and "270" to RotateGifTask,
		// and index 3 is the Cancel entry.
		final String[] stringArray = {"90", "180", "270", getApplicationContext().getResources().getString(R.string.cancel)};
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);
		modeList.setAdapter(modeAdapter);

		builder.setView(modeList);
		// Kept in the dialog field so onStop can dismiss it.
		dialog = builder.create();

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Index 3 is Cancel, so only the three angle rows start a task; e.g. tapping the
                // second row runs the rotation with "180".
                if(position != 3) {
                    new RotateGifTask(FrameActivity.this).execute(stringArray[position]);

                }
                // This is the activity's dialog field, set two statements earlier to the dialog
                // built here.
                dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showColorPicker() {

		// Each colour control, buttons and text views alike, adds one solid frame with its colour
		// and then closes the picker.
		final Dialog dia_color = new Dialog(this);
		dia_color.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dia_color.setContentView(R.layout.dialog_color);

		final Button btns_red = (Button) dia_color.findViewById(R.id.c_red_btns);
		btns_red.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#ff0000"));
				dia_color.dismiss();
			}
		});
		final Button btns_green = (Button) dia_color.findViewById(R.id.c_green_btns);
		btns_green.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#04B404"));

				dia_color.dismiss();
			}
		});
		final Button btns_blue = (Button) dia_color.findViewById(R.id.c_blue_btns);
		btns_blue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#0404B4"));
				dia_color.dismiss();
			}
		});
		final Button btns_black = (Button) dia_color.findViewById(R.id.c_black_btns);
		btns_black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#000000"));
				dia_color.dismiss();
			}
		});
		final TextView tv_white_btns = (TextView) dia_color.findViewById(R.id.c_white_btns);
		tv_white_btns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#ffffff"));
				dia_color.dismiss();
			}
		});
		final TextView tv_yellow_btns = (TextView) dia_color.findViewById(R.id.c_yellow_btns);
		tv_yellow_btns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#ffff00"));
				dia_color.dismiss();
			}
		});
		final TextView tv_cyan_btns = (TextView) dia_color.findViewById(R.id.c_cyan_btns);
		tv_cyan_btns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.this.addFrameWithColor(Color.parseColor("#00ffff"));
				dia_color.dismiss();
			}
		});

		dia_color.show();
		// Stored in the shared field so onStop can close the picker if it is still open.
		dialog = dia_color;
	}


	private void addFrameWithColor(int color) {
		// Reorder mode is turned on first, so the added frame, placed at the front, is kept only
		// if the user then saves the order.
		btnReorderClick(reorderButton);

		// Frame 0 supplies only the width and height; if it cannot be read, no frame is added and
		// nothing is reported.
		Bitmap bitmap = getFrame(0);
		if(bitmap != null) {
			bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			bitmap.eraseColor(color);
			// The new file gets the next free index: with 5 frames (0.jpg to 4.jpg) it is written
			// as 5.jpg.
			String path = tempPath + File.separator + getFrameCount() + ".jpg";

			try (FileOutputStream out = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

				// The new index is added to the position list before the count grows; in the
				// 5-frame case index 5 is added, frameCount becomes 6 and item 5 is moved to
				// position 0.
				imageAdapter.addToPositionList(getFrameCount());
				frameCount++;
				// Move the new frame from the end to the front
				imageAdapter.onItemMove((frameCount) - 1, 0);
				imageAdapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);

				logEvent("GIF Edit", "add frame from color");
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.errorAddingFrame, Toast.LENGTH_LONG).show();
			}
		}
	}
}
