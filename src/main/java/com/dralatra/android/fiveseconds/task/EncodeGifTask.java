/*
 * Re-encodes the GIF at a given path so that every frame has one fixed delay, adds the result to
 * the library, then deletes the original entry. doInBackground loads the source into a decoder and
 * hands it to encodeGif. encodeGif writes each frame with the delay given to the constructor and
 * publishes progress for the dialog. A failure sets the error flag instead. onPostExecute closes
 * the dialog, unlocks the orientation, shows a toast when the flag is set and finishes the
 * activity.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.BaseActivity;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Background task to export new gif and update progress dialog
 */
public class EncodeGifTask extends AsyncTask<String, Integer, Void> {

    private ProgressDialog dialog;
    /**
     * Set by encodeGif on the background thread and checked in onPostExecute to decide whether the
     * error toast is shown.
     */
    private boolean error = false;

    private WeakReference<BaseActivity> weakActivity;

    /**
     * Path of the source GIF; it is decoded in doInBackground and also used by encodeGif to find
     * the library entry to delete.
     */
    private String filename;
    /**
     * Delay in milliseconds given to every output frame, and the per-frame value in the label's
     * length.
     */
    private int duration;

    public EncodeGifTask(BaseActivity activity, String filename, int duration) {
        this.weakActivity = new WeakReference<>(activity);
        this.filename = filename;
        this.duration = duration;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(weakActivity.get());
        // The message string comes from the application context's resources; the dialog itself is
        // tied to the activity.
        dialog.setMessage(weakActivity.get().getApplicationContext().getResources().getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Released by Util.unlockOrientation in onPostExecute.
        Util.lockOrientation(weakActivity.get());
    }

    // on background thread
    private void encodeGif(GifDecoder dec) {
        // create a new filename; the gif is added to the library only after encoding
        String fileName = Util.genGifFilename();

        BurstLinker encoder = new BurstLinker();

        Log.d("fiveseconds", "encoder duration: " + duration);
        try {
            // write frames to gif
            int n = dec.getFrameCount();
            for (int i = 0; i < n; i++) {
                dec.decodeFrame(i);

                Bitmap frame = dec.getBitmap();

                // init encoder with the first frame's dimensions
                if (i == 0) {
                    // The output size is that of the first decoded frame, taken before any frame
                    // is written.
                    encoder.init(frame.getWidth(), frame.getHeight(), fileName);
                    // first frame is used for thumbnail
                    Util.storeImage(frame, Util.thumbFileForGifFilename(fileName));
                }

                // Every frame gets the same delay, replacing the source's per-frame delays.
                encoder.connect(frame, Constants.QUANTIZER, Constants.DITHER, 0, 0, duration);

                // For example, with n 20 and i 4 this gives 5 / 20 * 100 = 25, and the last frame
                // gives 100.
                int progress = (int) (((float) (i+1) / (float) n) * 100.0);
                Log.d("fiveseconds", "" + progress);
                publishProgress(progress);
            }
            // After this, the label is built as duration times n: duration 50 and n 60 give "3.0s
            // / 60fr.". The original is found by its path and destroyed only once the new entry
            // has been created.
            encoder.release();

            // build library label
            String label = String.format("%.1f", ((double) (duration * n) / 1000.0)) + "s / " + n + "fr.";

            // add to library
            Gif.create(fileName, label);

            // delete original
            Gif.destroy(Gif.find(this.filename).getId());

            // log event
            weakActivity.get().logEvent("GIF Edit", "speed");
            // Reached only when encoding and the library changes have all finished without an
            // exception.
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
        // The decoder is created and loaded here, outside encodeGif's try block, and then passed
        // in.
        GifDecoder decoder = new GifDecoder();
        decoder.load(filename);
        encodeGif(decoder);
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
            // Skipped when the dialog was already dismissed on success; exceptions from dismiss
            // are ignored.
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            dialog = null;
        }
        Util.unlockOrientation(weakActivity.get());
        if (error) Toast.makeText(weakActivity.get(), R.string.errorSaving, Toast.LENGTH_LONG).show();
        // The activity finishes after success and after failure alike.
        weakActivity.get().finish();
    }
}
