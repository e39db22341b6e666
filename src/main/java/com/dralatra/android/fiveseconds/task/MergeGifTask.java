/*
 * Merges the GIFs selected in the gallery fragment into one new library GIF. doInBackground first
 * deletes the files in the temporary directory. It then calls saveGifFrames once per selected GIF,
 * writing every frame as an "order_index.png" file. Last, encodeGif reads those files back in
 * numeric order through Glide, scales them to one size and encodes them with a single shared
 * delay. onPostExecute refreshes the fragment, clears its selection, closes the dialog and unlocks
 * the orientation. Failures are only logged, because there is no error flag or toast.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dralatra.android.fiveseconds.Constants;
import com.dralatra.android.fiveseconds.FiveSecondsApplication;
import com.dralatra.android.fiveseconds.GalleryFragment;
import com.dralatra.android.fiveseconds.Gif;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MergeGifTask extends AsyncTask<String, Integer, Void> {

    private ProgressDialog dialog;

    private WeakReference<GalleryFragment> weakFragment;

    /**
     * Overwritten by each saveGifFrames call, so the GIF saved last sets the delay that every
     * merged frame gets.
     */
    private int duration = 0;

    public MergeGifTask(GalleryFragment fragment) {
        this.weakFragment = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(weakFragment.get().getActivity());
        dialog.setMessage(weakFragment.get().getActivity().getApplicationContext().getResources().getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Paired with Util.unlockOrientation in onPostExecute.
        Util.lockOrientation(weakFragment.get().getActivity());
    }

    // on background thread
    private void encodeGif() {
        BurstLinker encoder = new BurstLinker();

        Log.d("fiveseconds", "encoder duration: " + duration);
        try {
            // create a new filename; the gif is added to the library only after encoding
            String fileName = Util.genGifFilename();

            // write frames to gif
            File dir = new File(FiveSecondsApplication.fileManager.tmpPath());
            // listFiles gives no guaranteed order, so the "order_index" names are sorted as numbers,
            // first by order, then by index.
            File files[] = dir.listFiles();

            // If the directory cannot be listed, nothing is encoded and no library entry is
            // created, but the dialog is still dismissed.
            if (files != null) {
                // Splitting "1_12.png" on "_" or "." gives ["1","12","png"], so it sorts after
                // "1_2.png" and after every "0_" file; string order would not give this. Any other
                // file name makes parseInt throw, which ends up in the last catch.
                Arrays.sort(files, Comparator.comparingInt((File f) -> Integer.parseInt(f.getName().split("[_.]")[0]))
                        .thenComparingInt(f -> Integer.parseInt(f.getName().split("[_.]")[1])));
                // n counts every listed file, while total counts only the frames that were
                // decoded.
                int n = files.length, total = 0, progress = 0, width = 0, height = 0;
                boolean isFirst = true;

                for (File file : files) {
                    // Blocks until Glide has decoded the file; that is only allowed because this
                    // runs off the UI thread. The frame files keep their names from one merge to
                    // the next, so Glide must not answer from its caches.
                    Bitmap frame = Glide.with(weakFragment.get().getActivity().getApplicationContext())
                            .asBitmap()
                            .load(file.getAbsolutePath())
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .submit().get();

                    // A file Glide returns no bitmap for is skipped and not counted, but progress
                    // is still published for it.
                    if (frame != null) {
                        if (isFirst) {
                            // Sizing comes from the first readable frame; frames from other gifs
                            // with other sizes are scaled to it.
                            encoder.init(width = frame.getWidth(), height = frame.getHeight(), fileName);
                        }
                        // For the first frame the size is unchanged; any other size is stretched
                        // to the first frame's width and height.
                        frame = Bitmap.createScaledBitmap(frame, width, height, true);

                        encoder.connect(frame, Constants.QUANTIZER, Constants.DITHER, 0, 0, duration);

                        if (isFirst) {
                            // The thumbnail is the first scaled frame, stored after it has been
                            // written to the encoder.
                            Util.storeImage(frame, Util.thumbFileForGifFilename(fileName));
                            isFirst = false;
                        }

                        total++;
                    }

                    // For example, with n 80 and total 40 this gives 50, and then 50 + 25 = 75.
                    // Encoding fills 50 to 100 percent, and doInBackground sets the lower part.
                    progress = (int) (((float) total / (float) n) * 100.0);
                    progress = 50 + (progress / 2); // 50%~100%
                    Log.d("fiveseconds", "" + progress);
                    publishProgress(progress);
                }

                // The label uses duration and n: 100 ms and 30 files give "3.0s / 30fr.".
                encoder.release();

                // build library label
                String label = String.format("%.1f", ((double) (duration * n) / 1000.0)) + "s / " + n + "fr.";

                // add to library
                Gif.create(fileName, label);
            }

            // Reached only when no exception was thrown; otherwise onPostExecute closes the
            // dialog.
            dialog.dismiss();
        } catch (GifEncodeException e) {
            Log.d("fiveseconds", "encode exception", e);
        } catch (FileNotFoundException e) {
            Log.d("fiveseconds", "file not found", e);
        } catch (Exception e) {
            // This also catches the checked exceptions from Glide's blocking get() and the
            // NumberFormatException from the sort.
            Log.d("fiveseconds", "image decode exception", e);
        }
    }

    /**
     * Writes every frame of gif into the temporary directory as "order_index.png", where order is
     * the position of this GIF in the merge.
     */
    private void saveGifFrames(Gif gif, int order) {
        GifDecoder gifDecoder = new GifDecoder();

        gifDecoder.load(gif.getPath());
        try {
            // The value decodeFirstFrame returns is kept as the shared delay for the whole merge.
            duration = gifDecoder.decodeFirstFrame();

            int total = gifDecoder.getFrameCount();
            for (int i = 0; i < total; i++) {
                String frameFile = FiveSecondsApplication.fileManager.tmpPath() + "/" + order + "_" + i + ".png";
                // try-with-resources closes each stream even if decoding or compression throws.
                try (FileOutputStream out = new FileOutputStream(new File(frameFile))) {
                    gifDecoder.decodeFrame(i);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    gifDecoder.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }

        } catch (FileNotFoundException e) {
            Log.d("fiveseconds", "saveGifFrames", e);
        } catch (IOException e) {
            Log.d("fiveseconds", "saveGifFrames", e);
        } catch (Exception e) {
            Log.d("fiveseconds", "saveGifFrames", e);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        ArrayList<Gif> gifList = new ArrayList<>();

        // Old frames left from an earlier merge would otherwise be sorted in with the new ones;
        // subdirectories are left alone.
        File dir = new File(FiveSecondsApplication.fileManager.tmpPath());
        File files[] = dir.listFiles();
        //clear tmp directory data
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }

        int i = 0;

        // The GIFs are merged in the key set's iteration order, and each one gets the next order
        // number.
        for (Long gifId : weakFragment.get().getSelectedGifs().keySet()) {
            Gif g = Gif.find(gifId);
            // With two selected GIFs the dialog shows 25 and then 50 before encodeGif's publishes
            // start at 50.
            dialog.setProgress((i + 1) * 25);

            saveGifFrames(g, i);
            i++;
        }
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
            // These run inside the try block, so an exception from them skips the dismiss, and the
            // field is still cleared.
            weakFragment.get().update();
            weakFragment.get().resetSelected();

            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            dialog = null;
        }
        // Runs after both success and failure, since no error state is kept.
        Util.unlockOrientation(weakFragment.get().getActivity());
    }
}
