/*
 * Builds a new library GIF from the frames held by the activity, written in the order given by a
 * position list, all with the activity's frame delay. doInBackground runs encodeGif, which writes
 * the frames and publishes progress for the dialog. encodeGif can also delete the original library
 * entry. onPostExecute closes the dialog, unlocks the orientation, shows a toast if the error flag
 * was set and finishes the activity.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.FrameActivity;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Background task to export new reordered gif and update progress dialog
 */
public class ReorderGifTask extends AsyncTask<String, Integer, Void> {

    private ProgressDialog dialog;

    private WeakReference<FrameActivity> weakActivity;
    /**
     * Set on the background thread when encoding fails and read in onPostExecute.
     */
    private boolean error = false;

    /**
     * Entry i is the index of the source frame written as output frame i; for example, [2, 0, 1]
     * writes frame 2 first. The list needs at least getFrameCount() entries.
     */
    ArrayList<Integer> positionList;

    public ReorderGifTask(FrameActivity activity, ArrayList<Integer> positionList) {
        this.weakActivity = new WeakReference<>(activity);
        this.positionList = positionList;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(weakActivity.get());
        dialog.setMessage(weakActivity.get().getResources().getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Paired with Util.unlockOrientation in onPostExecute.
        Util.lockOrientation(weakActivity.get());
    }

    // on background thread
    private void encodeGif() {
        // Read once, so every output frame gets the same delay.
        int frameDelay = weakActivity.get().getFrameDelay();

        // create a new filename; the gif is added to the library only after encoding
        String fileName = Util.genGifFilename();

        BurstLinker encoder = new BurstLinker();

        try {
            // Frame 0 is fetched only to size the encoder, before the reordered frames are read.
            Bitmap frame = weakActivity.get().getFrame(0);
            // init encoder with the first frame's dimensions
            encoder.init(frame.getWidth(), frame.getHeight(), fileName);

            for (int i = 0; i < weakActivity.get().getFrameCount(); i++) {
                // Frees the previous bitmap's pixels before the next frame is fetched; on the
                // first pass this is the sizing frame.
                frame.recycle();
                frame = weakActivity.get().getFrame(positionList.get(i));
                // write first frame to file to be used as thumbnail
                if (i == 0) {
                    // The thumbnail is the first frame in the new order, which is not necessarily
                    // source frame 0.
                    Util.storeImage(frame, Util.thumbFileForGifFilename(fileName));
                }

                encoder.connect(frame, Constants.QUANTIZER, Constants.DITHER, 0, 0, frameDelay);

                // This uses i rather than i + 1, so with 10 frames the published values are 0, 10,
                // … 90.
                int progress = (int) (((float) i / (float) weakActivity.get().getFrameCount()) * 100.0);
                Log.d("fiveseconds", "" + progress);
                publishProgress(progress);
            }

            // The label below is frameDelay times the frame count: 80 ms and 25 frames give "2.0s
            // / 25fr.".
            encoder.release();

            String label = String.format("%.1f", ((double) (frameDelay * weakActivity.get().getFrameCount()) / 1000.0)) + "s / " + weakActivity.get().getFrameCount() + "fr.";

            // add to library
            Gif.create(fileName, label);

            // delete original
            if (weakActivity.get().getOriginalGifId() >= 0 && !weakActivity.get().isKeepOriginal()) {
                // Runs only when the original id is non-negative and keep-original is off.
                Gif.destroy(weakActivity.get().getOriginalGifId());
            }

            weakActivity.get().logEvent("GIF Edit", "reorder frames");
            // Dismissed here only on success; after a failure, onPostExecute closes it.
            dialog.dismiss();
        } catch (GifEncodeException e) {
            Log.d("fiveseconds", "encode exception", e);
            error = true;
        } catch (IOException e) {
            Log.d("fiveseconds", "file not found", e);
            error = true;
        }
        // A partial GIF is closed and removed with its thumbnail; onPostExecute says so.
        if (error)
            Util.discardGif(encoder, fileName);
    }

    @Override
    protected Void doInBackground(String... params) {
        encodeGif();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage published from encodeGif.
        dialog.setProgress(values[0]);
    }

    // executed on the UI thread
    @Override
    protected void onPostExecute(Void result) {
        try {
            // The isShowing check covers a dialog already dismissed in encodeGif; exceptions are
            // ignored, and the field is cleared in finally.
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            dialog = null;
        }
        Util.unlockOrientation(weakActivity.get());
        if (error) Toast.makeText(weakActivity.get(), R.string.errorSaving, Toast.LENGTH_LONG).show();
        // The activity finishes whether or not the encoding succeeded.
        weakActivity.get().finish();
    }
}
