/*
 * Turns a link into a displayed GIF: one already in the app's temporary directory is shown at
 * once, otherwise DownloadManager fetches it while a dialog with a Cancel button stays up. The
 * onComplete receiver matches the finished download by ID, moves the file into the temporary
 * directory and hands its URI to showGIF, which starts the viewer. The receiver is registered just
 * before enqueueing and unregistered in showGIF and onDestroy, with unregister errors ignored.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.URI;

// Entry point for deep links; the GIF URL is passed in the "u" query parameter.
public class DeepLinkActivity extends AppCompatActivity {

    String gifUrl;
    AlertDialog pd = null;
    DownloadManager downloadManager = null;
    /**
     * ID of the pending download, 0 when none; the receiver ignores completions with any other ID.
     */
    long downloadID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_deep_link);
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Uri data = intent.getData();
        // The launching intent has to carry a data URI; without a u parameter gifUrl stays null
        // and onPostCreate finishes the activity.
        gifUrl = data.getQueryParameter("u");
    }

    // Once per link: onStart would run it again on the way back from the viewer or mid-download.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(gifUrl != null)
            doIt(Util.urlDecode(gifUrl));
        else
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Throws when the receiver is not registered, as after showGIF; the exception is
            // ignored.
            unregisterReceiver(onComplete);
        } catch (Exception e) {}
    }

    protected void doIt(String gifUrl) {
        String [] parts =  gifUrl.split("/");
        String saveName = parts[parts.length-2] + "_" + gifUrl.substring(gifUrl.lastIndexOf('/') + 1,
                gifUrl.length());
        File saveFile = new File(FiveSecondsApplication.fileManager.tmpPath() + "/" + saveName);
        // A file already in the temporary directory under that name is reused without downloading.
        if(!saveFile.exists()) {
            try {
                // Cleared first so the registration below is the only one.
                unregisterReceiver(onComplete);
            } catch (Exception e) {}
            registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadManager = (DownloadManager) getApplicationContext().getSystemService(
                    Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(gifUrl));
            request.setTitle(saveName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Lands in the app's own external files directory; the receiver then moves it into the
            // temporary directory.
            request.setDestinationInExternalFilesDir(getApplicationContext(),
                    null,
                    saveName);
            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadID = manager.enqueue(request);
            // Orientation stays locked until the receiver or the Cancel button unlocks it.
            Util.lockOrientation(this);
            pd = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getResources().getString(R.string.downloadingGIF))
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                        // With the download removed and downloadID zeroed, a later broadcast for
                        // it no longer passes the receiver's ID check.
                        manager.remove(downloadID);
                        downloadID = 0;
                        Util.unlockOrientation(DeepLinkActivity.this);
                    }
                }).show();
            // Neither back nor an outside touch dismisses it, so Cancel is the only way to abandon
            // the download from this screen.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
        } else {
            showGIF(saveFile.toURI().toString());
        }
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Every completed download in the system reaches this receiver, so only the ID saved
            // in doIt is handled.
            long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadID != receivedID) {
                Log.v("fiveseconds", "Ingnoring unrelated download " + receivedID);
                return;
            }
            if(pd != null) {
                pd.dismiss();
                pd = null;
            }
            Util.unlockOrientation(DeepLinkActivity.this);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(receivedID);
            Cursor cursor = downloadManager.query(query);
            // No row for the ID means DownloadManager no longer lists the download, so there is
            // nothing to show.
            if (!cursor.moveToFirst()) {
                cursor.close();
                Log.e("fiveseconds", "Empty row");
                return;
            }
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(statusIndex)) {
                cursor.close();
                Log.w("fiveseconds", "Download Failed");
                return;
            }
            // COLUMN_LOCAL_URI holds a file URI, which the URI constructor below turns back into a
            // File.
            String downloadFileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            cursor.close();
            String safePath = null;
            try {
                // Copies under the downloaded file's name and deletes the original; when that name
                // matches saveName, the next doIt for this URL finds the copy.
                File downloadedFilePath = new File(new URI(downloadFileLocalUri));
                File safeFilePath = new File(FiveSecondsApplication.fileManager.tmpPath() + "/" +
                        downloadedFilePath.getName());
                FiveSecondsApplication.fileManager.copy(downloadedFilePath, safeFilePath);
                safePath = safeFilePath.toURI().toString();
                downloadedFilePath.delete();
            } catch(Exception e) {
                Log.e("fiveseconds", e.toString());
            }
            // If the copy failed, the viewer gets the DownloadManager's own location instead.
            if(safePath != null)
                showGIF(safePath);
            else
                showGIF(downloadFileLocalUri);
        }
    };

    /**
     * Unregistering here ends listening once a GIF is shown, whether it came from the temporary
     * directory or a finished download. The loading dialog stays up until onStop, which runs when
     * the viewer covers this activity.
     */
    public void showGIF(String file) {
        try {
            unregisterReceiver(onComplete);
        }  catch(Exception e) {}
        pd = new AlertDialog.Builder(this)
                .setTitle(R.string.loadingGIF)
                .setMessage(" ")
                .show();
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        Intent i = new Intent(this, GiphyProfileActivity.class);
        i.putExtra("uri", file);
        Util.logGifView(this);
        startActivity(i);
    }

}
