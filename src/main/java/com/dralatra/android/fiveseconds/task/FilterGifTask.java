/*
 * Applies the filter selected in the activity to each frame the activity holds, and encodes the
 * frames as a new library GIF. doInBackground runs encodeGif. encodeGif reads frames, the delay
 * and the selected filter from the activity, and publishes progress for the dialog. It can also
 * delete the original library entry. onPostExecute closes the dialog, unlocks the orientation,
 * shows a toast if the error flag was set and finishes the activity.
 */
package com.dralatra.android.fiveseconds.task;

import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.Image;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.FilterActivity;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Background task to export new filtered gif and update progress dialog
 */
public class FilterGifTask extends AsyncTask<String, Integer, Void> {

    private ProgressDialog dialog;
    /**
     * Set on the background thread when encoding fails and read in onPostExecute for the error
     * toast.
     */
    private boolean error = false;

    /**
     * Held weakly so the task does not keep the activity alive by itself.
     */
    private WeakReference<FilterActivity> weakActivity;

    public FilterGifTask(FilterActivity activity) {
        this.weakActivity = new WeakReference<>(activity);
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
        FilterActivity activity = weakActivity.get();
        // Read once, so every frame gets the same delay; it also feeds the label's length.
        int frameDelay = activity.getFrameDelay();
        BurstLinker encoder = new BurstLinker();
        String fileName = Util.genGifFilename();

        try {

            // write frames to gif
            int count = activity.getFrameCount();

            for (int i = 0; i < count; i++) {
                // The frame bitmap comes from the activity, so the frame count and the frames are
                // all read from the activity on this background thread.
                Image img = new Image(activity.getFrame(i));

                // apply the actual image processing
                IImageFilter filter = (IImageFilter) activity.getImageAdapter().getItem(activity.getSelectedFilter());
                if (filter != null) {
                    img = filter.process(img);
                    // After process, this step makes getImage() below return the filtered pixels.
                    img.copyPixelsFromBuffer();
                }

                // init encoder with the first frame's dimensions
                if (i == 0) {
                    // The output size is taken from the first frame after filtering, and the same
                    // bitmap is stored as the thumbnail.
                    encoder.init(img.getWidth(), img.getHeight(), fileName);
                    // first frame is used for thumbnail
                    Util.storeImage(img.getImage(), Util.thumbFileForGifFilename(fileName));
                }

                encoder.connect(img.getImage(), Constants.QUANTIZER, Constants.DITHER, 0, 0, frameDelay);

                // For example, with count 8 and i 1 this gives 2 / 8 * 100 = 25; the last frame
                // gives 100.
                int progress = (int) (((float) (i + 1) / (float) count) * 100.0);
                Log.d("fiveseconds", "" + progress);
                publishProgress(progress);
            }

            // The label below is frameDelay times count: 40 ms and 75 frames give "3.0s / 75fr.".
            encoder.release();

            // build library label
            String label = String.format("%.1f", ((double) (frameDelay * count) / 1000.0)) + "s / " + count + "fr.";

            // add to library
            Gif.create(fileName, label);

            // delete original
            if (activity.getOriginalGifId() >= 0 && !activity.isKeepOriginal()) {
                // Runs only when the activity reports a non-negative original id and keep-original
                // is off; a negative id skips the delete.
                Gif.destroy(activity.getOriginalGifId());
            }

            // log event
            weakActivity.get().logEvent("GIF Edit", "filtered");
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
            // The isShowing check covers a dialog already dismissed by encodeGif; exceptions are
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
