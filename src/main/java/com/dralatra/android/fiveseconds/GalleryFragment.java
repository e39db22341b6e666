/*
 * Shows the saved GIFs in a grid. A tap opens a GIF when nothing is selected, and long presses and
 * later taps build a multi-selection for copy, delete or merge. The static gif list and count are
 * shared with other classes through getGifs and getGifCount, and update reloads them from Gif.all
 * and refills the adapter. selectedGifs maps each selected GIF id to the grid cell showing its
 * check box. Every change to it is followed by displayButtonBar and invalidateOptionsMenu, so the
 * button bar, the floating button and the menu groups match the selection. A local "gif_update"
 * broadcast triggers update; the receiver is registered in onCreateView and removed in onDestroy.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.dralatra.android.fiveseconds.task.MergeGifTask;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryFragment extends Fragment {

  /**
   * Clipboard content is imported only when its resolved type equals this string exactly.
   */
  public static final String MIME_TYPE_GIF = "image/gif";

  /**
   * Shown while a tapped GIF opens in GifActivity, and held so onStop can dismiss it and drop the
   * reference.
   */
  ProgressDialog pd = null;
  AlertDialog ad = null;

  /**
   * Static, so the list and count outlive this fragment and other classes can read them without an
   * instance; updateGifsAndCount replaces the list rather than editing it.
   */
  private static List<Gif> gifs;
  private static int gifCount;
  private GalleryArrayAdapter adapter;
  /**
   * Insertion ordered, so copying walks the GIFs in the order they were selected; the stored view
   * is the cell whose check box must be cleared on unselect.
   */
  private Map<Long, View> selectedGifs;
  private RelativeLayout galleryButtonBarLayout;
  /**
   * Static, so the touch-and-hold hint appears at most once per process rather than once per
   * fragment instance.
   */
  private static boolean toasted = false;

  // refreshes the gallery when a gif update is broadcast
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      update();
    }
  };

  /**
   * Loads lazily when no fragment has filled the list yet, so callers never get null.
   */
  public static List<Gif> getGifs() {
    if (gifs == null)
      updateGifsAndCount();
    return gifs;
  }

  public static int getGifCount() {
    if (gifs == null)
      updateGifsAndCount();
    return gifCount;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Reloaded on every view creation so the grid reflects files added while this screen was away.
    gifs = Gif.all();
    gifCount = gifs.size();
    // The adapter keeps this list as its backing store, which is why update copies a fresh list
    // into the adapter instead of handing it the new one.
    adapter = new GalleryArrayAdapter(container.getContext(), R.layout.gallery_image, gifs);
    selectedGifs = new LinkedHashMap<>();

    final GridView gridView = (GridView) inflater.inflate(R.layout.gallery_grid, container, false);

    // attach the adapter to grid view
    gridView.setAdapter(adapter);

    gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

      @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Once a selection exists, taps toggle selection just like long presses instead of opening
        // the GIF.
        if (selectedGifs.isEmpty()) { // Are there any selected gifs?
          // No, open the clicked gif

          // Create a progress bar during GIF loading
          pd = new ProgressDialog(getActivity());
          // Not cancellable; it stays up until onStop dismisses it when GifActivity covers this
          // screen.
          pd.setTitle(getResources().getString(R.string.loadingGIF));
          pd.setIndeterminate(true);
          pd.setCancelable(false);
          pd.setCanceledOnTouchOutside(false);
          pd.show();

          Intent intent = new Intent(getActivity(), GifActivity.class);
          // pass position of gif in gif list
          intent.putExtra("gif_index", position);
          Util.logGifView(getActivity());
          // execute new GifActivity
          getActivity().startActivity(intent);
        } else {// Yes, one or more gifs are selected
          // position indexes gifs, which holds the same items in the same order as the adapter
          // after each update.
          long clickedGifId = gifs.get(position).getId();
          if (selectedGifs.containsKey(clickedGifId)) { // Is clicked gif selected?
            // Yes, clicked gif is selected
            highlightGif(clickedGifId, v, false); // Unselect
          } else { // No, clicked gif is not selected
            highlightGif(clickedGifId, v, true); // Select
          }
        }
      }
    });

    gridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

      // Returning true consumes the press, so the item click listener does not also fire and
      // toggle the selection back.
      @Override public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        long clickedGifId = gifs.get(position).getId();
        if (selectedGifs.containsKey(clickedGifId)) { // Is clicked gif selected?
          // Yes, clicked gif is selected
          highlightGif(clickedGifId, v, false); // Unselect
        } else { // No, clicked asset is not selected
          highlightGif(clickedGifId, v, true); // Select
        }

        return true;
      }
    });

    setHasOptionsMenu(true);

    FiveSecondsApplication.fileManager.ensureFileStructure();

    // The button bar and segmented control live in the activity layout, so the activity must have
    // inflated them; galleryButtonBarLayout must be set before displayButtonBar uses it.
    galleryButtonBarLayout = (RelativeLayout) getActivity().findViewById(R.id.button_bar_layout);
    displayButtonBar();

    SegmentedGroup segm = (SegmentedGroup) getActivity().findViewById(R.id.segmentedGroup);
    segm.setTintColor(Color.WHITE, Color.BLACK);
    ((RadioButton) getActivity().findViewById(R.id.savedSegmentedButton)).setChecked(true);

    // Paired with the unregister call in onDestroy so the receiver does not outlive the fragment.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("gif_update"));
    return gridView;
  }

  public GalleryFragment() {

  }

  @Override public void onResume() {
    super.onResume();

    // The hint is only useful when there is at least one GIF to press.
    if (gifCount != 0 && !toasted) {
      Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.touchAndHold), Toast.LENGTH_LONG).show();
      toasted = true;
    }

    Util.logGifView(getActivity());
  }

  @Override public void onPause() {
    super.onPause();
    // Leaving the screen drops the selection, so the check boxes, button bar and menu return to
    // their default state.
    resetSelected();
  }

  @Override public void onStop() {
    super.onStop();
    // Dismissing here keeps no dialog attached once the activity has gone to the background.
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
    if (ad != null) {
      ad.dismiss();
      ad = null;
    }
  }

  @Override public void onDestroy() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    super.onDestroy();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.gallery, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Exactly one menu group is shown at a time; with a selection the title reads the count plus
    // the selected label, for example "3 " followed by that string.
    if (selectedGifs.isEmpty()) {
      menu.setGroupEnabled(R.id.select_menu, false);
      menu.setGroupVisible(R.id.select_menu, false);
      menu.setGroupEnabled(R.id.default_menu, true);
      menu.setGroupVisible(R.id.default_menu, true);
    } else {
      menu.setGroupEnabled(R.id.default_menu, false);
      menu.setGroupVisible(R.id.default_menu, false);
      menu.setGroupEnabled(R.id.select_menu, true);
      menu.setGroupVisible(R.id.select_menu, true);
      MenuItem selected = menu.findItem(R.id.total_selected);
      selected.setTitle(selectedGifs.size() + " " + getActivity().getApplicationContext().getResources().getString(R.string.selected));
    }
  }

  /**
   * Only a button that is now checked starts its activity; an unchecked one does nothing.
   */
  public void onRadioButtonClicked(View view) {

    // Is the button now checked?
    boolean checked = ((RadioButton) view).isChecked();

    switch (view.getId()) {

    case R.id.curatedSegmentedButton:
      if (checked) {
        doCurated();
        break;
      }
    case R.id.giphySegmentedButton:
      if (checked) {
        doGiphy();
      }

    default:
      break;
    }
  }

  /**
   * Copy stops at the first failing GIF, and i counts the attempts including that one: with three
   * selected and the second failing, i is 2, the failure toast shows, and the selection and list
   * stay unrefreshed. Delete removes every selected GIF and reports the count. Both then clear the
   * selection.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean status;
    int i = 0;
    switch (item.getItemId()) {
    case R.id.copy:
      status = true;
      for (Long k : selectedGifs.keySet()) {
        status = copyGif(k);
        i++;
        if (!status) {
          break;
        }
      }
      if (!status) {
        Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.copyFailed), Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.copied) + i + " GIF(s).", Toast.LENGTH_LONG).show();
        update();
        resetSelected();
      }
      ((GalleryActivity) getActivity()).logEvent("Copy GIF(s)");
      break;

    case R.id.delete:

      for (Long k : selectedGifs.keySet()) {
        Gif.destroy(k);
        i++;
      }
      Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.deleted) + " " + i + " GIF(s).", Toast.LENGTH_LONG).show();
      update();
      resetSelected();
      ((GalleryActivity) getActivity()).logEvent("Delete GIF(s)");
      break;

    case R.id.settings:
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Each choice dismisses the bottom sheet before acting, so it never stays above the started
   * activity.
   */
  public void showNewGifDialog() {
    NewGifBottomDialogFragment fragment = NewGifBottomDialogFragment.create(new NewGifBottomDialogFragment.NewGifFragmentListener() {

      @Override public void onTakeVideo(NewGifBottomDialogFragment fragment) {
        fragment.dismiss();
        Intent intent;
        PackageManager pm = getActivity().getPackageManager();
        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(pm) != null) {
          // The capture limit starts at 5 and becomes 10 when the purchase status is PURCHASED.
          int captureMaxDuration = 5;
          if (Util.purchaseStatus == Util.PurchaseStatus.PURCHASED)
            captureMaxDuration = 10;
          CameraFragment.openCamera(getActivity(), captureMaxDuration);
        } else
          Toast.makeText(getActivity(), R.string.noVideo, Toast.LENGTH_LONG).show();
      }

      @Override public void onChooseVideo(NewGifBottomDialogFragment fragment) {
        fragment.dismiss();
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        startActivity(intent);
      }

      @Override public void onChoosePhotos(NewGifBottomDialogFragment fragment) {
        fragment.dismiss();
        Intent intent = new Intent(getActivity(), PhotoSelectActivity.class);
        startActivity(intent);

      }

      @Override public void onChooseClipboard(NewGifBottomDialogFragment fragment) {
        fragment.dismiss();
        gifFromClipboard();
      }

      @Override public void onCancel(NewGifBottomDialogFragment fragment) {
        fragment.dismiss();
      }
    });
    fragment.show(getActivity().getSupportFragmentManager(), "new_gif_fragment");

  }

  /**
   * Only the first clip item is read, and it must be a URI whose resolved type is image/gif. Every
   * path that does not save a file ends in the same toast.
   */
  private void gifFromClipboard() {

    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    ContentResolver cr = getActivity().getContentResolver();
    ClipData clipdata = clipboard.getPrimaryClip();
    boolean saved = false;
    if (clipdata != null) {
      ClipData.Item item = clipdata.getItemAt(0);
      Uri uri = item.getUri();
      if (uri != null) {
        String contentType = cr.getType(uri);
        if (contentType != null && contentType.equals(MIME_TYPE_GIF)) {
          String filename = Util.genGifFilename();
          // copy the clipboard gif to a new file
          boolean copied = true;
          // Try-with-resources closes both streams; on any failure the partial output file is
          // deleted so no broken GIF is left in the folder.
          try (InputStream input = cr.openInputStream(uri); OutputStream output = new FileOutputStream(filename)) {
            final int BUFFER_SIZE = 4 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1)
              output.write(buffer, 0, read);
            output.flush();
          } catch (Exception e) {
            copied = false;
            new File(filename).delete();
          }
          saved = copied;
          if (saved) {
            // A database row is added only after the copy fully succeeds, then the thumbnail is
            // built and the grid reloaded.
            Gif gif = Gif.create(filename);
            gif.generateThumb(getActivity());
            update();
          }
        }
      }
    }
    if (!saved) {
      Toast.makeText(getContext(), R.string.noGifInClipboard, Toast.LENGTH_SHORT).show();
    }
  }

  private void doCurated() {
    startActivity(new Intent(getActivity(), CuratedActivity.class));
  }

  private void doGiphy() {
    // Launch Giphy Search Activity
    startActivity(new Intent(getActivity(), GiphySearchActivity.class));
  }

  /**
   * Copies the GIF file and its thumbnail to freshly generated names, then adds a database row for
   * the copy with the same stats. Returns false when any copy step or the row creation throws.
   */
  public boolean copyGif(long id) {
    Gif gif = Gif.find(id);
    String filename = Util.genGifFilename();
    String thumbFilename = Util.thumbFileForGifFilename(filename);

    File inputGifFile = new File(gif.getPath());
    File inputThumbFile = new File(gif.getThumbnailPath());
    File outputGifFile = new File(filename);
    File outputThumbFile = new File(thumbFilename);

    try {
      Util.copy(inputGifFile, outputGifFile);
      Util.copy(inputThumbFile, outputThumbFile);
      gif = Gif.create(filename, gif.getStats());
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Reloads the static list first, then empties the adapter's backing list and copies the new GIFs
   * into it, which also notifies the grid.
   */
  public void update() {
    updateGifsAndCount();
    adapter.clear();
    adapter.addAll(gifs);
  }

  /**
   * Clears the check box on every tracked cell before replacing the map, so no visible cell stays
   * checked after the selection is dropped.
   */
  public void resetSelected() {
    for (View cellView : selectedGifs.values()) {
      CheckBox check = (CheckBox) cellView.findViewById(R.id.frame_checkbox);
      check.setChecked(false);
      check.setVisibility(CheckBox.INVISIBLE);
    }
    selectedGifs = new LinkedHashMap<>();
    displayButtonBar();
    getActivity().invalidateOptionsMenu();
  }

  public static void updateGifsAndCount() {
    gifs = Gif.all();
    gifCount = gifs.size();
  }

  /**
   * Selecting records the cell so resetSelected and later unselects can reach its check box;
   * unselecting removes the entry and clears the cell it returns.
   */
  private void highlightGif(long gifId, View v, boolean check) {
    CheckBox checkBox;
    if (check) { // Do we check or uncheck the asset
      // Checking
      checkBox = (CheckBox) v.findViewById(R.id.frame_checkbox);
      selectedGifs.put(gifId, v);
      checkBox.setChecked(true);
      checkBox.setVisibility(CheckBox.VISIBLE);
    } else {
      // Unchecking
      View cellView = selectedGifs.remove(gifId);
      checkBox = (CheckBox) cellView.findViewById(R.id.frame_checkbox);
      checkBox.setChecked(false);
      checkBox.setVisibility(CheckBox.INVISIBLE);
    }
    displayButtonBar();
    getActivity().invalidateOptionsMenu();
  }

  /**
   * The button bar appears only when exactly two GIFs are selected; with one or three it is
   * hidden. The floating button is hidden whenever anything is selected.
   */
  private void displayButtonBar() {
    if (selectedGifs.size() == 2)
      galleryButtonBarLayout.setVisibility(View.VISIBLE);
    else
      galleryButtonBarLayout.setVisibility(View.GONE);

    // Hide FAB if items are selected
    if (selectedGifs.size() > 0)
      ((GalleryActivity) getActivity()).showFab(false);
    else
      ((GalleryActivity) getActivity()).showFab(true);
  }

  /**
   * The merge runs in MergeGifTask, which receives this fragment so it can reach the current
   * selection.
   */
  public void btnMergeClick(View view) {
    // Merge selected Gifs into one
    new MergeGifTask(this).execute("");
    ((GalleryActivity) getActivity()).logEvent("Merged GIF");
  }

  public Map<Long, View> getSelectedGifs() {
    return selectedGifs;
  }

  public class GalleryArrayAdapter extends ArrayAdapter<Gif> {
    private Context ctxt;

    public GalleryArrayAdapter(Context context, int resource, List<Gif> gifs) {
      super(context, resource, gifs);
      this.ctxt = context;
    }

    /**
     * Recycles convertView when given one. The image is sized from the device grid width at a 3:2
     * ratio, for example width 300 gives height 200.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.gallery_image, null);
      }

      int imageWidth = Util.getImageGridWidthForDevice(ctxt);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, (imageWidth * 2) / 3);

      TextView label = (TextView) convertView.findViewById(R.id.gallery_image_label);
      ImageView imageView = (ImageView) convertView.findViewById(R.id.gallery_image);
      imageView.setLayoutParams(params);

      Glide.with(ctxt).load(getItem(position).getThumbnailUri().toString()).placeholder(R.drawable.no_photo).into(imageView);
      String stats = getItem(position).getStats();
      if (stats.length() > 0)
        stats += " / ";
      // The size in kB uses integer division: 5000 bytes shows as 4kB, and files under 1024 bytes
      // show only the stats.
      long length = new File(getItem(position).getPath()).length();
      length = length / 1024;
      String labelText = length > 0 ? stats + length + "kB" : stats;
      label.setText(labelText);

      // A recycled cell shows the selection of the GIF it now holds, and a selected GIF's entry
      // follows it to this cell.
      long gifId = getItem(position).getId();
      CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.frame_checkbox);
      boolean selected = selectedGifs.containsKey(gifId);
      // Re-putting the id points the selection at this cell, so a later unselect clears the check
      // box that is actually on screen.
      if (selected)
        selectedGifs.put(gifId, convertView);
      checkBox.setChecked(selected);
      checkBox.setVisibility(selected ? CheckBox.VISIBLE : CheckBox.INVISIBLE);
      return convertView;
    }
  }
}
