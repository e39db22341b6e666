/*
 * Draws a sticker layout on selected frames of a GIF and writes the result as a new GIF, with a
 * non-cancelable progress dialog on the UI thread. The layout is first captured as a bitmap,
 * scaled by the activity's true ratio into GIF pixels, center-cropped to the GIF's area and
 * stretched to the GIF's exact size, so it can be drawn at the origin of each frame. Each decoded
 * frame is then copied onto an ARGB_8888 canvas, overlaid if its index is selected, and passed to
 * the encoder with its own delay. The first frame also becomes the thumbnail. onPostExecute always
 * closes the activity.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.StickerApplyActivity;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class StickerEncodeTask extends AsyncTask<String, Integer, Void> {

    private WeakReference<StickerApplyActivity> weakActivity;
    private ProgressDialog progressDialog;
    private boolean error = false;
    int x;
    int y;
    /**
     * Holds the raw drawing cache first, and after the crop and scale holds the overlay at GIF
     * size.
     */
    Bitmap layoutBm;

    public StickerEncodeTask(StickerApplyActivity activity){
        weakActivity = new WeakReference<>(activity);
    }
    //-----------------------------------------------
    //              P R E  E X E C U T E
    //-----------------------------------------------
    @Override
    protected void onPreExecute() {
        weakActivity.get().setDialog(null);
        progressDialog = new ProgressDialog(weakActivity.get());
        progressDialog.setMessage(weakActivity.get().getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Util.lockOrientation(weakActivity.get());
    }

    //-----------------------------------------------
    //              E N C O D E   G I F
    //-----------------------------------------------
    private void encodeGif( GifDecoder gifDecoder) {

        BurstLinker linker = new BurstLinker();
        String newGifFileName = Util.genGifFilename();
        RelativeLayout layout = weakActivity.get().getLayout();
        float true_ratio = weakActivity.get().getTrueRatio();
        gifDecoder.decodeFrame(0);
        Bitmap gif = gifDecoder.getBitmap();

        // Building the drawing cache gives a bitmap of the layout as it is currently drawn on
        // screen, sticker included.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        layoutBm = layout.getDrawingCache();

        int overlay_x = 0;
        int overlay_y = 0;
        int overlay_width = gif.getWidth();
        int overlay_height = gif.getHeight();

        int x_fit = layout.getWidth();
        int y_fit = layout.getHeight();
        // Converts screen pixels to GIF pixels: with a 1080x1080 layout and a true ratio of 2.25,
        // the result is 480x480.
        Bitmap scaled = Bitmap.createScaledBitmap(layoutBm, (int)(layout.getWidth()/true_ratio), (int)(layout.getHeight()/true_ratio), false);

        // The crop is centered on the GIF's area. A 480x600 capture with a 480x360 GIF gives x 0
        // and y 120, and a negative offset is clamped to 0.
        overlay_x = (scaled.getWidth() - gif.getWidth()) / 2;
        if (overlay_x < 0 ) overlay_x = 0;
        overlay_y = (scaled.getHeight() - gif.getHeight()) / 2;
        if (overlay_y < 0 ) overlay_y = 0;

        int screen_width = scaled.getWidth();
        int screen_height = scaled.getHeight();


        // When the GIF is wider than the capture, the full width is taken from x 0. For example, a
        // 400-wide capture and a 480-wide GIF give an offset of -40, which clamps to 0, and the
        // width becomes 400.
        if ( (overlay_x + gif.getWidth()) > scaled.getWidth()) {
            overlay_width = scaled.getWidth();
            overlay_x =0;
        }
        if ((overlay_y + gif.getHeight()) > scaled.getHeight()) {
            overlay_height =scaled.getHeight();
            overlay_y = 0;
        }

        Bitmap cropped = Bitmap.createBitmap(scaled, overlay_x, overlay_y, overlay_width, overlay_height);
        // Stretching the crop to the GIF's size lets overlay() draw it at 0,0 with no further
        // offset.
        layoutBm = Bitmap.createScaledBitmap(cropped, gif.getWidth(), gif.getHeight(), false);

        int frameCount = 0;
        try
        {
            frameCount = gifDecoder.getFrameCount();
            for (int i = 0; i < frameCount; i++) {
                int delay = gifDecoder.decodeFrame(i);
                Bitmap b = gifDecoder.getBitmap();
                int w = b.getWidth();
                // The width is read from the bitmap and the height from the decoder.
                int h = gifDecoder.getHeight();

                if ( i == 0 ) {
                    // The encoder is sized from the first frame, and the later frames use the same
                    // canvas.
                    linker.init(w, h, newGifFileName);
                }

                Bitmap newFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Requesting a thumbnail at the bitmap's own size gives a same-size bitmap for the
                // frame to be drawn on.
                Bitmap displayFrame = ThumbnailUtils.extractThumbnail(newFrame, w, h);
                Canvas canvas = new Canvas(displayFrame);
                canvas.drawBitmap(b,0f,0f,null);
                // Selection is by frame index, and unselected frames are encoded unchanged.
                if (weakActivity.get().getSelectedFrames().contains(i)) {
                    displayFrame = overlay(displayFrame, layoutBm);
                }

                if ( i == 0 ) {
                    // save the thumbnail preview
                    Util.storeImage(displayFrame, Util.thumbFileForGifFilename(newGifFileName));
                }

                // Each frame keeps the delay returned when it was decoded.
                linker.connect( displayFrame, Constants.QUANTIZER, Constants.DITHER, 0, 0, delay);
                int progress = (int)(((float)(i + 1)/(float)frameCount)*100.0);
                Log.d("fiveseconds", ""+progress);
                publishProgress(progress);
            }
            linker.release();
            // The label assumes 100 ms per frame, whatever the actual delays are: 30 frames gives
            // "3.0s / 30fr.".
            Gif.create(newGifFileName, String.format("%.1f", frameCount * 100 / 1000.0) + "s / " + frameCount + "fr.");

            if (weakActivity.get().getOriginalGifId() >= 0) {
                if (!weakActivity.get().isKeepOriginal()) Gif.destroy(weakActivity.get().getOriginalGifId());
            }
            weakActivity.get().logEvent("GIF Edit","add sticker");
            progressDialog.dismiss();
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

    /**
     * Returns a new bitmap with bmp1's size and config, with bmp2 drawn over it at the origin. Any
     * part of bmp2 outside bmp1 is clipped, and bmp1 shows through where bmp2 is transparent.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    //-----------------------------------------------
    //              D O  I N  B A C K G R O U N D
    //-----------------------------------------------
    @Override
    protected Void doInBackground(String... gifFilesNames) {

        // The parameters are ignored, and the source path comes from the activity.
        GifDecoder gifDecoder = new GifDecoder();
        gifDecoder.load(weakActivity.get().getGifFileName());
        encodeGif( gifDecoder );
        return null;
    }

    //-----------------------------------------------
    //              O N  P R O G R E S S   U P D A T E
    //-----------------------------------------------
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
    }

    //-----------------------------------------------
    //              O N  P O S T  E X E C U T E
    //-----------------------------------------------
    @Override
    protected void onPostExecute(Void result){
        // The success path has already dismissed the dialog, so here it is dismissed only if it is
        // still showing, and any failure is ignored.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final Exception e) {
            // Handle or log or ignore
        } finally {
            progressDialog = null;
        }
        Util.unlockOrientation(weakActivity.get());
        if (error) Toast.makeText(weakActivity.get(), R.string.errorSaving, Toast.LENGTH_LONG).show();
        // The activity is finished whether or not encoding failed.
        weakActivity.get().finish();
    }
}
