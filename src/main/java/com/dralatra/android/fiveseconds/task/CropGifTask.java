/*
 * Crops every frame of the activity's GIF to the activity's crop rectangle and saves the result as
 * a new GIF in the library. onPreExecute shows a horizontal progress dialog and locks the
 * orientation. doInBackground then runs encodeGif, which decodes, crops and encodes each frame and
 * publishes a percentage that onProgressUpdate puts on the dialog. encodeGif sets the shared error
 * flag on failure. onPostExecute reads that flag, closes the dialog, unlocks the orientation,
 * shows a toast on failure and finishes the activity.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.CropActivity;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CropGifTask extends AsyncTask<String, Integer, Void> {

    private ProgressDialog dialog;
    /**
     * Written on the background thread in encodeGif and read in onPostExecute, which AsyncTask
     * runs only after doInBackground has returned.
     */
    private boolean error = false;

    /**
     * Held weakly so that the task by itself does not keep the activity alive while the encoding
     * runs.
     */
    private WeakReference<CropActivity> weakActivity;

    public CropGifTask(CropActivity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(weakActivity.get());
        dialog.setMessage(weakActivity.get().getResources().getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        // Neither the back key nor an outside touch can close the dialog, so it stays up until
        // encodeGif or onPostExecute dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Paired with Util.unlockOrientation in onPostExecute, which runs after both success and
        // failure.
        Util.lockOrientation(weakActivity.get());
    }

    // on background thread
    private void encodeGif() {
        CropActivity activity = weakActivity.get();
        BurstLinker encoder = new BurstLinker();
        // create a new filename; the gif is added to the library only after encoding
        String fileName = Util.genGifFilename();
        // The rectangle is read once before the loop, so every frame is cut with the same
        // rectangle.
        Rect rect = activity.getCropRect();

        GifDecoder dec = new GifDecoder();
        try {
            dec.load(activity.getGifFileName());

            // write frames to gif
            int count = dec.getFrameCount();
            for (int i = 0; i < count; i++) {
                dec.decodeFrame(i);

                Bitmap frame = dec.getBitmap();
                Bitmap crop = Bitmap.createBitmap(frame, rect.left, rect.top, rect.right, rect.bottom);

                // init encoder with the first frame's dimensions
                if (i == 0) {
                    // The encoder takes its size from the first cropped frame; later frames come
                    // from the same rectangle.
                    encoder.init(crop.getWidth(), crop.getHeight(), fileName);
                    // first frame is used for thumbnail
                    Util.storeImage(crop, Util.thumbFileForGifFilename(fileName));
                }

                // Each frame keeps the delay the decoder reports for it, so the source timing is
                // carried over.
                encoder.connect(crop, Constants.QUANTIZER, Constants.DITHER, 0, 0, dec.getCurDelay());

                // For example, with count 40 and i 9 this gives 10 / 40 * 100 = 25; the last frame
                // always gives 100.
                int progress = (int) (((float) (i+1) / (float) count) * 100.0);
                Log.d("fiveseconds", "" + progress);
                publishProgress(progress);
            }
            // The label below multiplies the delay of the last decoded frame by the frame count:
            // 100 ms and 50 frames give "5.0s / 50fr.".
            encoder.release();

            // cropped gif is now saved, add it to library
            String label = String.format("%.1f", ((double) (dec.getCurDelay() * count) / 1000.0)) + "s / " + count + "fr.";

            // add to library
            Gif.create(fileName, label);

            // log event
            weakActivity.get().logEvent("GIF Edit", "cropped");
            // Reached only on success; after a failure, onPostExecute is what closes the dialog.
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
        dialog.setProgress(values[0]);
    }

    // executed on the UI thread
    @Override
    protected void onPostExecute(Void result) {
        try {
            // The isShowing check lets this run after encodeGif has already dismissed the dialog;
            // any exception from dismiss is ignored, and the field is cleared either way.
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
