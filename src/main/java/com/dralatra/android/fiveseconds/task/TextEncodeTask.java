package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.TextActivity;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Draws the activity's text over the selected frames of the loaded GIF, and writes the result as a
 * new GIF.
 */
public class TextEncodeTask extends AsyncTask<String, Integer, Void> {

    private WeakReference<TextActivity> weakActivity;
    private ProgressDialog progressDialog;
    private boolean error = false;
    TextPaint textpaint;
    float xposition = 0.0f;
    float yposition = 0.0f;

    public TextEncodeTask(TextActivity activity){
        weakActivity = new WeakReference<>(activity);
    }
    //-----------------------------------------------
    //              P R E  E X E C U T E
    //-----------------------------------------------
    @Override
    protected void onPreExecute() {
        TextActivity activity = weakActivity.get();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Util.lockOrientation(activity);

        // This is integer-typed division if the getters return ints, which would truncate the
        // scale. A scale of 0 would make the divisions below infinite.
        float scale = activity.getGifImageView().getWidth() / activity.getOriginalWidth();

        if (activity.getOriginalHeight() > activity.getOriginalWidth()) {
            // For portrait GIFs the view's height, not its width, sets the scale.
            scale = activity.getGifImageView().getHeight() / activity.getOriginalHeight();
        }

        // The text position is taken relative to the GIF view, plus the layout offset, in screen
        // pixels; y is the text's baseline, the view's top plus its baseline offset.
        xposition = activity.getText_on_image().getX() - activity.getGifImageView().getX() + activity.getLayout().getX();
        yposition = activity.getText_on_image().getY() + activity.getText_on_image().getBaseline() - activity.getGifImageView().getY() + activity.getLayout().getY();

        Log.d("fiveseconds", "preExecute: xpos="+xposition+" ypos="+yposition);

        // Converts the screen position and text size into GIF pixels. For example, 300 px at a
        // scale of 2 becomes 150.
        xposition /= scale;
        yposition /= scale;

        textpaint = new TextPaint();
        textpaint.setAntiAlias(true);
        textpaint.setStyle(Paint.Style.FILL);
        textpaint.setColor(activity.getText_on_image().getCurrentTextColor());
        textpaint.setTypeface(activity.getText_on_image().getTypeface());
        // The text size is divided by the same scale so the text keeps its on-screen proportion in
        // the GIF.
        textpaint.setTextSize(activity.getText_on_image().getTextSize()/scale);
        textpaint.setTextAlign(Paint.Align.LEFT);

    }

    //-----------------------------------------------
    //              E N C O D E   G I F
    //-----------------------------------------------
    private void encodeGif( GifDecoder gifDecoder) {
        TextActivity activity = weakActivity.get();
        String newGifFileName = Util.genGifFilename();
        BurstLinker linker = new BurstLinker();
        int frameCount = 0;

        try
        {
            frameCount = gifDecoder.getFrameCount();
            for (int i = 0; i < frameCount; i++) {
                int delay = gifDecoder.decodeFrame(i);
                Bitmap b = gifDecoder.getBitmap();

                if ( i == 0 ) {
                    linker.init(b.getWidth(), b.getHeight(), newGifFileName);
                    // save the thumbnail preview
                    // The thumbnail is taken from the raw frame 0, before any text is drawn,
                    // unlike StickerEncodeTask.
                    Util.storeImage(b, Util.thumbFileForGifFilename(newGifFileName));
                }

                // Drawing needs a mutable copy. The copy is also ARGB_8888 whatever config the
                // decoder returns.
                Bitmap displayFrame = b.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(displayFrame);
                if (activity.getSelectedFrames().contains(i)) {
                    // drawText treats y as the text baseline, which yposition holds.
                    canvas.drawText(activity.getText_on_image().getText().toString(), xposition, yposition, textpaint);
                }
                canvas.save();
                linker.connect( displayFrame, Constants.QUANTIZER, Constants.DITHER, 0, 0, delay);
                int progress = (int)(((float)(i + 1)/(float)frameCount)*100.0);
                Log.d("fiveseconds", ""+progress);
                publishProgress(progress);
            }
            linker.release();
            // Like the sticker task, this assumes 100 ms per frame for the duration label.
            Gif.create(newGifFileName, String.format("%.1f", frameCount * 100 / 1000.0) + "s / " + frameCount + "fr.");

            if (activity.getOriginalGifId() >= 0) {
                if (!activity.isKeepOriginal()) Gif.destroy(activity.getOriginalGifId());
            }
            weakActivity.get().logEvent("GIF Edit","added text");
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

    //-----------------------------------------------
    //              D O  I N  B A C K G R O U N D
    //-----------------------------------------------
    @Override
    protected Void doInBackground(String... gifFilesNames) {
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
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final Exception e) {
            // Handle or log or ignore
        } finally {
            progressDialog = null;
        }
        // Runs even after an encode failure, so the activity always finishes.
        Util.unlockOrientation(weakActivity.get());
        if (error) Toast.makeText(weakActivity.get(), R.string.errorSaving, Toast.LENGTH_LONG).show();
        weakActivity.get().finish();
    }
}
