package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.dralatra.android.fiveseconds.FrameActivity;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;

import java.lang.ref.WeakReference;

/**
 * Writes each checked frame of the activity as a still image through Util.insertImage, and shows a
 * toast when done.
 */
public class SaveImageTask extends AsyncTask<String, Integer, Void> {

    private WeakReference<FrameActivity> weakActivity;
    private ProgressDialog dialog;
    private boolean error = false;

    public SaveImageTask(FrameActivity activity){
        weakActivity = new WeakReference<>(activity);
    }

    //-----------------------------------------------
    //              P R E  E X E C U T E
    //-----------------------------------------------
    @Override
    protected void onPreExecute() {

        dialog = new ProgressDialog(weakActivity.get());
        dialog.setMessage(weakActivity.get().getResources().getString(R.string.saveSelectedImages));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Util.lockOrientation(weakActivity.get());
    }

    //-----------------------------------------------
    //              S A V E   I M A G E S
    //-----------------------------------------------
    private void saveImages() {
        // A checked position means the frame is selected for saving, which is the opposite of its
        // meaning in RotateGifTask.
        SparseBooleanArray positions = weakActivity.get().getImageAdapter().getCheckedItemPositions();
        int selectedCount = 0;
        for (int i = 0; i < weakActivity.get().getFrameCount(); i++) {
            // Counted first so the progress value can be a percentage of the selected frames. For
            // example, 2 of 4 selected gives 50.
            if ( positions.get(i, false) ) selectedCount++;
        }
        int count = 0;
        try {
            for (int i = 0; i < weakActivity.get().getFrameCount(); i++) {
                if ( positions.get(i, false) ) {
                    Bitmap b = weakActivity.get().getFrame(i);
                    // insertImage logs its own failure and returns null
                    if (Util.insertImage(weakActivity.get().getContentResolver(), b, "5sGIF", "Still Image Capture") == null) error = true;
                    ++count;
                    int progress = (int)(((float)count/(float)selectedCount)*100.0);
                    Log.d("fiveseconds", ""+progress);
                    publishProgress(progress);
                }
            }
            weakActivity.get().logEvent("Image Save");
            dialog.dismiss();
        }
        catch (Exception e) {
            Log.d("fiveseconds", "grr", e);
            error = true;
        }
    }

    //-----------------------------------------------
    //              D O  I N  B A C K G R O U N D
    //-----------------------------------------------
    @Override
    protected Void doInBackground(String... params) {
        saveImages();
        return null;
    }

    //-----------------------------------------------
    //              O N  P R O G R E S S   U P D A T E
    //-----------------------------------------------
    protected void onProgressUpdate(Integer... progress) {
        dialog.setProgress(progress[0]);
    }

    //-----------------------------------------------
    //              O N  P O S T  E X E C U T E
    //-----------------------------------------------
    @Override
    protected void onPostExecute(Void result){
        // The dialog may already have been dismissed in saveImages, so it is checked for isShowing
        // before dismissing again.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (final Exception e) {
            // Handle or log or ignore
        } finally {
            dialog = null;
        }
        Util.unlockOrientation(weakActivity.get());
        Toast.makeText(weakActivity.get(), weakActivity.get().getString(error ? R.string.errorSavingImages : R.string.saved), Toast.LENGTH_SHORT).show();
    }
}
