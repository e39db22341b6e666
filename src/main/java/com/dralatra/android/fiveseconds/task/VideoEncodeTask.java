/*
 * Converts the GIF file named by the activity into an MP4 in the public Movies folder. While it
 * runs, the task shows a horizontal progress dialog and locks the screen orientation.
 * doInBackground runs encodeMp4 while holding a lock on a Runnable, then waits on that lock until
 * the encoder's finish listener notifies it. encodeMp4 decodes each frame, feeds a copy to the
 * encoder and publishes a percentage. onPostExecute asks the media scanner to index the output
 * and, when a URI comes back, opens it in a video viewer; wrapItUp releases the dialog and the
 * orientation lock.
 */
package com.dralatra.android.fiveseconds.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ctech.bitmp4.Encoder;
import com.ctech.bitmp4.MP4Encoder;
import com.dralatra.android.fiveseconds.GifActivity;
import com.dralatra.android.fiveseconds.R;
import com.dralatra.android.fiveseconds.Util;
import com.hzy.libnsgif.GifDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoEncodeTask extends AsyncTask<String, Integer, Void>
{
    /**
     * Held weakly so the task does not keep the activity alive, and each use calls get() again.
     */
    private WeakReference<GifActivity> weakActivity;
    private ProgressDialog dialog;
    /**
     * Set when decoding or encoding throws. doInBackground reads it to skip the wait, and the
     * posted main-thread runnable reads it to show an alert.
     */
    private Boolean error = false;

    /**
     * Assigned in encodeMp4 before decoding starts and read in onPostExecute to decide whether to
     * scan.
     */
    String exportMp4Path;

    public VideoEncodeTask(GifActivity activity)
    {
        weakActivity = new WeakReference<GifActivity>(activity);
    }

    @Override
    protected void onPreExecute()
    {
        dialog = new ProgressDialog(weakActivity.get());
        dialog.setMessage(weakActivity.get().getResources().getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar runs from 0 to 100, matching the percentages that encodeMp4 publishes.
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Stays locked until wrapItUp unlocks it.
        Util.lockOrientation(weakActivity.get());
    }

    private void encodeMp4(final Runnable runnable)
    {
        final GifActivity activity = weakActivity.get();

        GifDecoder decoder = new GifDecoder();
        MP4Encoder encoder = new MP4Encoder();

        // Wakes doInBackground, which holds the runnable's lock from before encodeMp4 until its
        // wait, so this cannot notify before the wait starts.
        encoder.setEncodeFinishListener(new Encoder.EncodeFinishListener() {
            @Override
            public void onEncodeFinished() {
                synchronized (runnable) {
                    runnable.notify();
                }
            }
        });

        String inputGif = activity.getFilename();
        String exportMp4Dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
        // Keeps the name after the last slash and swaps "gif" for "mp4", so /sdcard/clip.gif
        // becomes clip.mp4 inside the Movies directory.
        String exportMp4Filename = inputGif.substring(inputGif.lastIndexOf('/')+1).replace("gif", "mp4");
        exportMp4Path = exportMp4Dir + File.separator + exportMp4Filename;

        try {
            if (!decoder.load(inputGif))
                throw new IOException("cannot read " + inputGif);
            int frames = decoder.getFrameCount();

            for (int i = 0; i < frames; ++i) {
                decoder.decodeFrame(i);
                Bitmap bitmap = decoder.getBitmap();
                // The output path and size are set only from the first decoded frame.
                if (i == 0)
                {
                    encoder.setOutputFilePath(exportMp4Path);
                    encoder.setOutputSize(bitmap.getWidth(), bitmap.getHeight());
                    encoder.startEncode();
                }
                encoder.setFrameDelay(decoder.getCurDelay());
                // The encoder receives a mutable copy of the frame, not the decoder's bitmap.
                encoder.addFrame(bitmap.copy(bitmap.getConfig(), true));
                // Signalling the last frame lets the encoder finish and fire onEncodeFinished,
                // which the wait in doInBackground depends on.
                if (i + 1 == frames) {
                    encoder.notifyLastFrameAdded();
                }
                // Percentage of frames queued so far; for example, index 2 of 4 frames gives
                // 3/4*100 = 75.
                int progress = (int) ((float) (i + 1) / (float) frames * 100d);
                Log.d("fiveseconds", "" + progress);
                publishProgress(progress);
            }

            weakActivity.get().logEvent("MP4 Saved");
        } catch (Exception ex) {
            Log.d("fiveseconds", "mp4 encoding issue", ex);
            error = true;
        }

        // encodeMp4 runs on the background thread, so dialog work is posted to the activity's main
        // looper. This post happens once frames are queued, which can be before the encoder
        // reports that it has finished.
        Handler mainThread = new Handler(weakActivity.get().getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // The alert's only button has an empty handler, so pressing it just closes the
                // alert.
                if (error) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getString(R.string.error))
                            .setMessage(activity.getResources().getString(R.string.errorSaving))
                            .setNegativeButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    protected Void doInBackground(String... strings)
    {
        // The runnable is both the work and the monitor: encodeMp4 receives it as this and
        // notifies on it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                encodeMp4(this);
            }
        };
        // block until the encoder reports it has finished
        try {
            synchronized (runnable) {
                // run() executes encodeMp4 on this thread while the lock is held. The wait
                // releases the lock so the listener can enter and call notify.
                runnable.run();
                // After an error no finish is coming: the encoder never got its last frame.
                if (!error)
                    runnable.wait();
            }
        } catch (InterruptedException e) {
        }
        // If the wait is interrupted, the exception is swallowed and the task completes normally.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage published in encodeMp4.
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // The path is non-empty once encodeMp4 has assigned it, so the scan is attempted even
        // after an encoding error.
        if (exportMp4Path.length() > 0)
        {
            MediaScannerConnection.scanFile(weakActivity.get(),
                    new String[] {exportMp4Path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // A null URI means the scanner did not index the file, so the user
                            // gets a toast instead of the viewer.
                            if (uri != null) {
                                Log.d("fiveseconds", "file " + path + " was scanned seccessfully: " + uri);

                                // Runs before the viewer is launched, so the dialog is gone and
                                // the orientation is unlocked first.
                                wrapItUp();

                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "video/*");
                                weakActivity.get().startActivity(intent);
                            }
                            else {
                                wrapItUp();
                                Toast.makeText(weakActivity.get(), "Save MP4 Failed", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        else
            wrapItUp();
    }

    private void wrapItUp()
    {
        try {
            // By this point the dialog may already have been dismissed by the runnable posted in
            // encodeMp4.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (Exception ex) {
            // do nothing
        }
        finally {
            dialog = null;
        }

        Util.unlockOrientation(weakActivity.get());
    }
}
