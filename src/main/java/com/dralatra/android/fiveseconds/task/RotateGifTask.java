/*
 * Writes a new GIF from the frames of a FrameActivity, either rotating every frame or dropping the
 * checked ones, while a non-cancelable progress dialog shows on the UI thread. The string passed
 * to execute picks the mode: a positive degree count rotates all frames, and an empty string means
 * 0, which keeps only the unchecked frames. The background pass counts the frames to keep, sizes
 * the encoder from frame 0, then feeds each kept frame to the encoder and reports a percentage. On
 * success it registers the new GIF and may delete the original. onPostExecute always closes the
 * activity.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

public class RotateGifTask extends AsyncTask<String, Integer, Void> {

    /**
     * A weak reference lets the activity be collected while the task runs; every use calls get()
     * again.
     */
    private WeakReference<FrameActivity> weakActivity;
    private Integer rotateDegrees;
    private ProgressDialog dialog;
    /**
     * Set by encodeGif when encoding or file I/O fails, and read by onPostExecute to decide
     * whether to show the error toast.
     */
    private boolean error = false;

    public RotateGifTask(FrameActivity activity){
        weakActivity = new WeakReference<>(activity);
    }

    //-----------------------------------------------
    //              P R E  E X E C U T E
    //-----------------------------------------------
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
        // Orientation stays locked until onPostExecute, so a rotation cannot recreate the activity
        // while the dialog is showing.
        Util.lockOrientation(weakActivity.get());
    }

    /**
     * The output bitmap covers the rotated bounds, so at 90 or 270 degrees a 320x240 frame comes
     * out as 240x320; filtering smooths the result.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    //-----------------------------------------------
    //              E N C O D E   G I F
    //-----------------------------------------------
    private void encodeGif() {
        // count how many frames we will retain
        int frameCount = 0;
        // A frame is kept when it is unchecked, or in every case while rotating; with
        // rotateDegrees 0, checking 3 of 12 frames keeps 9.
        for (int i = 0; i < weakActivity.get().getFrameCount(); i++) {
            if ( !weakActivity.get().getImageAdapter().getCheckedItemPositions().get(i, false) || (rotateDegrees > 0)) frameCount++;
        }

        BurstLinker linker = new BurstLinker();
        String newGifFileName = Util.genGifFilename();
        try
        {
            Bitmap b = weakActivity.get().getFrame(0);
            // A quarter turn swaps the canvas sides, so a 320x240 source is encoded as 240x320 to
            // match rotateBitmap's output.
            if ((rotateDegrees == 90) || (rotateDegrees == 270) ){
                linker.init(b.getHeight(), b.getWidth(), newGifFileName);
            } else
            {
                linker.init(b.getWidth(), b.getHeight(), newGifFileName);
            }

            int count = 0;
            for (int i = 0; i < weakActivity.get().getFrameCount(); i++) {
                if ( !weakActivity.get().getImageAdapter().getCheckedItemPositions().get(i, false) || (rotateDegrees > 0)) {
                    // The previous bitmap is recycled before the next frame is loaded; on the
                    // first pass this is the frame 0 used only for sizing.
                    b.recycle();
                    b = weakActivity.get().getFrame(i);
                    //Rotate
                    if (rotateDegrees > 0){
                        b = rotateBitmap(b, rotateDegrees);
                    }
                    // The thumbnail comes from the first kept frame, after rotation.
                    if ( count == 0 ) {
                        // save the thumbnail preview
                        Util.storeImage(b, Util.thumbFileForGifFilename(newGifFileName));
                    }
                    linker.connect( b, Constants.QUANTIZER, Constants.DITHER, 0, 0, weakActivity.get().getFrameDelay());
                    ++count;
                    // The percentage is based on kept frames, not on all frames: the 3rd of 12
                    // kept frames gives 25.
                    int progress = (int)(((float)count/(float)frameCount)*100.0);
                    Log.d("fiveseconds", ""+progress);
                    publishProgress(progress);
                }
            }

            linker.release();

            // The label gives the duration to one decimal place from the fixed frame delay: a 100
            // ms delay and 12 frames gives "1.2s / 12fr.".
            Gif.create(newGifFileName, String.format("%.1f", weakActivity.get().getFrameDelay() * frameCount / 1000.0) + "s / " + frameCount + "fr.");

            // A negative id means there is no stored original, so nothing is deleted.
            if (weakActivity.get().getOriginalGifId() >= 0) {
                if (!weakActivity.get().isKeepOriginal()) Gif.destroy(weakActivity.get().getOriginalGifId());
            }
            if (rotateDegrees > 0) {
                weakActivity.get().logEvent("GIF Edit","rotate frames");
            }else{
                weakActivity.get().logEvent("GIF Edit","delete frames");
            }
            dialog.dismiss();
        }
        catch ( GifEncodeException e )
        {
            Log.d ("fiveseconds", "encode exception", e);
            error = true;
        }
        catch ( IOException e )
        {
            Log.d ("fiveseconds", "file not found", e);
            error = true;
        }
        // A partial GIF is closed and removed with its thumbnail; onPostExecute says so.
        if (error)
            Util.discardGif(linker, newGifFileName);
    }

    //-----------------------------------------------
    //              D O  I N  B A C K G R O U N D
    //-----------------------------------------------
    @Override
    protected Void doInBackground(String... rotateString) {

        // An empty string selects delete mode (0); any other text must parse as an integer, or
        // parseInt throws NumberFormatException.
        if (rotateString[0].length()>0) {
            rotateDegrees = Integer.parseInt(rotateString[0]);
        }else{
            rotateDegrees = 0;
        }
        encodeGif();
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
        // The success path has already dismissed the dialog, so it is dismissed only if it is
        // still showing, and any failure while dismissing is ignored.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (final Exception e) {
            // Handle or log or ignore
        } finally {
            dialog = null;
        }  Util.unlockOrientation(weakActivity.get());
        if (error) Toast.makeText(weakActivity.get(), R.string.errorSaving, Toast.LENGTH_LONG).show();
        // The activity is finished whether or not the save failed.
        weakActivity.get().finish();
    }

}
