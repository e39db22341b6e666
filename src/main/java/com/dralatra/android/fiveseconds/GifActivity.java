/*
 * Shows the saved GIFs in a swipeable pager, starting at the index given in the "gif_index" extra,
 * and keeps the visible page in the static curGif, which every action method uses to pick its GIF
 * from the gallery list. A GIF can be shared as a file through an app chooser, or shared as a
 * hosted link after a multipart upload that runs in a background task. It can also be handed to
 * the editing screens. Edit and filter first decode the GIF into per-frame JPEG files in a
 * background task, then start the next screen and close this one. Link sharing depends on purchase
 * status, and iapSuccess runs it again once a purchase succeeds.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.hzy.libnsgif.GifDecoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GifActivity extends BaseFragmentActivity {
    private static final int CONTENT_VIEW_ID = 10101010;
    
    /**
     * Static, so the background tasks and callbacks all read one index. It is set from the intent
     * in onCreate and updated on each page selection. The pager lists Gif.all() while the actions
     * read GalleryFragment.getGifs(), so the page shown and the GIF acted on match only when both
     * lists share an order.
     */
    public static int curGif;
    
    GifPagerAdapter gifPagerAdapter;
    ViewPager vpPager = null;
    
    //fragments
    GifFragment gifFragment = null;
    
    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);
        setContentView(R.layout.activity_gif);
        //retrieve the gif index to show
        Intent intent = getIntent();
        // With no extra, the pager opens at the first GIF, index 0.
        curGif = intent.getIntExtra("gif_index", 0);
        vpPager = (ViewPager) findViewById(R.id.gif_pager);
        gifPagerAdapter = new GifPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(gifPagerAdapter);
        // Called after setAdapter, so the requested page already exists; the listener added below
        // only sees later selections, which is why curGif was assigned above.
        vpPager.setCurrentItem(curGif);
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // do nothing
            }

            public void onPageSelected(int index) {
                // Every later action (share, edit, crop, and so on) uses this index, so it must
                // track the page the user sees.
                GifActivity.curGif = index;
            }

            public void onPageScrollStateChanged(int arg0) {
                // do nothing
            }
        });

        startBillingConnection();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Takes one snapshot of Gif.all() at construction, so the page count stays fixed for the
     * adapter's life even if GIFs are added or removed later.
     */
    class GifPagerAdapter extends FragmentPagerAdapter {
        private List<Gif> gifs = null;
        private int gifCount = 0;
        
        public GifPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            gifs = Gif.all();
            gifCount = gifs.size();
        }
        
        
        @Override
        public Fragment getItem(int pos) {
            // Each page gets the directory (ending in a separator) and the file name as separate
            // arguments; a stored name "abc" becomes "abc.gif".
            GifFragment gf = new GifFragment();
            
            Bundle args = new Bundle();
            args.putString("basePath", "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator);
            args.putString("filename", gifs.get(pos).getFilename() + ".gif");
            gf.setArguments(args);
            gf.setGifActivity(GifActivity.this);
            
            // The pager also builds neighbouring pages ahead of time, so this holds the most
            // recently created fragment, which is not always the visible one.
            gifFragment = gf;
            return gf;
        }
        
        @Override
        public int getCount() {
            return gifCount;
        }
    }
    
    /**
     * Builds the full path of the current GIF, for example the app directory plus separator plus
     * "abc" plus ".gif".
     */
    public String getFilename() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        return "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gif.getFilename() + ".gif";
    }
    
    /**
     * Adds a MediaStore image row pointing at the GIF's absolute path, with the current time as
     * date taken. The URI returned by insert is not used.
     */
    public void shareGallery() {
        String gifFilename = GalleryFragment.getGifs().get(GifActivity.curGif).getFilename();
        String gifShareFilename = gifFilename + ".gif";
        File shareFile = new File("" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        values.put(MediaStore.MediaColumns.DATA, shareFile.getAbsolutePath());
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * With shareUrl false, the local file goes straight to the chooser. With true, an unpurchased
     * user gets the upgrade dialog. A purchased user reuses a stored media URL when one exists;
     * otherwise the GIF is uploaded, or a "no network" toast is shown when offline.
     */
    public void doSharing(boolean shareUrl) {
        File shareFile = null;
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = gif.getFilename();
        String gifShareFilename = gifFilename + ".gif";
        shareFile = new File("" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
        if (shareUrl == true) {
            if(Util.purchaseStatus != Util.PurchaseStatus.PURCHASED) {
                showIAPDialog();
            } else {
                // A non-empty stored URL means an earlier upload succeeded, so no second upload is
                // needed.
                if(gif.getMediaUrl() != null && gif.getMediaUrl().length() > 0) {
                    Log.d("fiveseconds", "skipping upload, mon - " + gif.getMediaUrl());
                    displayShareIntents(null, gif.getMediaUrl());
                } else {
                    if(Util.isOnline(this)) {
                        new FileUploadTask().execute("");
                    } else {
                        Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.noNetwork), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } else {
            displayShareIntents(shareFile, null);
        }
    }
    
    /**
     * Posts the device id and the current GIF as multipart/form-data, showing a horizontal
     * progress dialog. On HTTP 200 it saves the media URL to the database and opens the chooser
     * with that URL; any other result shows an error dialog.
     */
    private class FileUploadTask extends AsyncTask<String, Integer, Void> {
        private ProgressDialog dialog;
        private Integer serverResponse;
        
        private String landingUrl;
        private String mediaUrl;
        private File shareFile;
        
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(GifActivity.this);
            dialog.setMessage(GifActivity.this.getApplicationContext().getResources().getString(R.string.uploading));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.show();
        }
        
        @Override
        protected Void doInBackground(String... params) {
            String gifFilename = GalleryFragment.getGifs().get(GifActivity.curGif).getFilename();
            String gifShareFilename = gifFilename + ".gif";
            
            File shareFile = new File("" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(shareFile);
                // Both URLs are built from the file name before sending, not read from the
                // server's reply.
                landingUrl = "http://gifshare.example/5/sec.ond?s=" + gifShareFilename;
                mediaUrl = "http://gifshare.example/ul/" + gifShareFilename;
                this.shareFile = shareFile;
                String url = "http://gifshare.example/ul.php";
                // The device's ANDROID_ID is sent as the "uid" form field.
                String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The same boundary must appear in the Content-Type header and before each part.
                // The closing delimiter adds a trailing "--".
                String boundary =  "*****";
                
                int bufferSize, bytesAvailable, bytesRead;
                // The file is streamed in chunks of at most 1024 bytes.
                int maxBufferSize = 1024 * 1;
                
                HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                
                //Uid first
                wr.writeBytes(twoHyphens+boundary+lineEnd);
                wr.writeBytes("Content-Disposition: form-data; name=\"uid\""+lineEnd+lineEnd+uid+lineEnd);

                // then file
                wr.writeBytes(twoHyphens + boundary + lineEnd);
                wr.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + gifShareFilename +"\"" + lineEnd);
                wr.writeBytes("Content-Type: image/gif" + lineEnd);
                wr.writeBytes(lineEnd);

                // available() on the file stream serves as the total size, both for the first
                // buffer and as the denominator of the progress calculation.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                
                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                
                int totalBytes = bytesAvailable;
                while (bytesRead > 0) {
                    // Progress is computed before each write from the bytes already read. For a
                    // 4096-byte file the reported values are 0, 25, 50 and 75, so 100 is never
                    // published.
                    int num = (int) ( ((float)(totalBytes - bytesAvailable)) / totalBytes * 100);
                    publishProgress(num);
                    
                    wr.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    // At end of file available() is 0, so a zero-length read returns 0 and ends
                    // the loop.
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    wr.flush();
                }
                
                // finish send
                wr.writeBytes(lineEnd);
                wr.writeBytes(twoHyphens + boundary +twoHyphens + lineEnd);
                
                // Reading the response code finishes the request. serverResponse stays null if any
                // exception occurred above.
                serverResponse = conn.getResponseCode();
                conn.getResponseMessage();
                
                fileInputStream.close();
                wr.flush();
                wr.close();
                
            } catch (MalformedURLException ex) {
                // Failures are only logged; onPostExecute sees a null serverResponse and shows the
                // error dialog.
                ex.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(Void unused) {
            try {
                // The null check also catches uploads that failed before any response arrived.
                if (serverResponse != null && serverResponse == HttpURLConnection.HTTP_OK) {
                    
                    Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
                    // Stores mediaUrl on the GIF row so a later link share skips the upload. The
                    // gallery list is then reloaded so getGifs() reflects the new URL.
                    FiveSecondsDatabase.getInstance(GifActivity.this).updateGif(gif.getId(), "", mediaUrl);
                    GalleryFragment.updateGifsAndCount();
        
                    dialog.dismiss();
                    displayShareIntents(null, mediaUrl);
                } else {
                    dialog.dismiss();
                    new AlertDialog.Builder(GifActivity.this)
                    .setTitle(GifActivity.this.getApplicationContext().getResources().getString(R.string.error))
                    .setMessage(GifActivity.this.getApplicationContext().getResources().getString(R.string.errorUploading))
                    .setNegativeButton(GifActivity.this.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel
                        }
                    })
                    .show();
                }
            } catch (Exception ex) {
                
            }
        }
    }
    
    /**
     * Decodes every frame of a GIF into numbered JPEG files in a temp directory. It then starts
     * the given activity with the GIF path, id, frame delay and frame count, and finishes this
     * activity.
     */
    private class DecodeGif extends AsyncTask<String, Integer, Void> {
        private ProgressDialog dialog;
        
        private String gifFilename;
        private String tempPath;
        private long gifId;
        private int frameDelay;
        private int frameCount;
        private Class clazz;
        
        public DecodeGif(long id, String filename, Class activity) {
            super();
            gifId = id;
            gifFilename = filename;
            tempPath = FiveSecondsApplication.fileManager.tempPathForGif(gifFilename, true);
            clazz = activity;
        }
        
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(GifActivity.this);
            dialog.setMessage(GifActivity.this.getApplicationContext().getResources().getString(R.string.splittingGIF));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.show();
            // Orientation stays locked during decoding so a rotation does not recreate the
            // activity under the dialog; onPostExecute unlocks it.
            Util.lockOrientation(GifActivity.this);
        }
        
        @Override
        protected Void doInBackground(String... args) {
            try {
                GifDecoder d = new GifDecoder();
                d.load(gifFilename);
                frameCount = d.getFrameCount();
                for(int i = 0; i < frameCount; ++i) {
                    // frameDelay is overwritten for each frame, so the value passed on is the
                    // delay returned for the last frame decoded.
                    frameDelay = d.decodeFrame(i);
                    Bitmap bitmap = d.getBitmap();
                    // Frames are named by index: a 10-frame GIF gives 0.jpg to 9.jpg under
                    // tempPath.
                    String filename = "" + tempPath + File.separator + i + ".jpg";
                    Util.storeImage(bitmap, filename);
                    Log.d("fiveseconds", "wrote frame " + filename);
                    // Progress is i over frameCount; with 10 frames this publishes 0, 10, up to
                    // 90.
                    publishProgress((int) ( ((float)i) / frameCount * 100));
                }
            } catch (Exception e) {
                // On failure the loop stops, and onPostExecute still starts the next screen with
                // whatever frameCount and frameDelay were set by then.
                e.printStackTrace();
            }
        
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(Void unused) {
            try {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // nothing
            } finally {
                // Cleared in finally so the dialog reference is dropped even when dismiss throws.
                dialog = null;
            }
        
            Util.unlockOrientation(GifActivity.this);

            // clazz is the screen chosen by doEdit or doFilter.
            Intent frameIntent = new Intent(GifActivity.this, clazz);
            // gifFilename already holds the full path
            frameIntent.putExtra("gifFilename", gifFilename);
            frameIntent.putExtra("id", gifId);
            frameIntent.putExtra("frameDelay", frameDelay);
            frameIntent.putExtra("frameCount", frameCount);
            
            startActivity(frameIntent);
            // This activity closes so the editor replaces it on the back stack.
            finish();
        }
    }
    
    /**
     * Decodes the current GIF into frames, then opens FrameActivity through DecodeGif.
     */
    public void doEdit() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gif.getFilename() + ".gif";
        try {
            DecodeGif task = new DecodeGif(gif.getId(), gifFilename, FrameActivity.class);
            task.execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same flow as doEdit, but the decoded frames go to FilterActivity.
     */
    public void doFilter() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gif.getFilename() + ".gif";
        try {
            DecodeGif task = new DecodeGif(gif.getId(), gifFilename, FilterActivity.class);
            task.execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Passes the full GIF path and id to the text screen without decoding, then closes this
     * activity; doCrop and doSticker follow the same pattern.
     */
    public void doText() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = gif.getFilename();
        String gifShareFilename = gifFilename + ".gif";
                
        Intent textIntent = new Intent(GifActivity.this, TextActivity.class);
        textIntent.putExtra("gifFilename", "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
        textIntent.putExtra("id", gif.getId());
        startActivity(textIntent);
                
        finish();
    }
        
    public void doCrop() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = gif.getFilename();
        String gifShareFilename = gifFilename + ".gif";
                
        Intent cropIntent = new Intent(GifActivity.this, CropActivity.class);
        cropIntent.putExtra("gifFilename", "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
        cropIntent.putExtra("id", gif.getId());
        startActivity(cropIntent);
                
        finish();
    }
        
    public void doSticker() {
        Gif gif = GalleryFragment.getGifs().get(GifActivity.curGif);
        String gifFilename = gif.getFilename();
        String gifShareFilename = gifFilename + ".gif";
                
        Intent stickerIntent = new Intent(GifActivity.this, StickerChooseActivity.class);
        stickerIntent.putExtra("gifFilename", "" + FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gifShareFilename);
        stickerIntent.putExtra("id", gif.getId());
        startActivity(stickerIntent);
                
        finish();
    }
    
    /**
     * Points the intent at the first resolving app whose lowercased package name starts with
     * prefix, so prefix must be lowercase. If none match, the intent is left unset and the system
     * resolves it normally.
     */
    public static void filterByPackageName(Context context, Intent shareIntent, String prefix){
        PackageManager mPackageManager = context.getPackageManager();
        List<ResolveInfo> info = mPackageManager.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo aInfo : info) {
            if(aInfo.activityInfo.packageName.toLowerCase().startsWith(prefix)) {
                shareIntent.setPackage(aInfo.activityInfo.packageName);
                break;
            }
        }
    }
    
    /**
     * This method and the three below differ only in the package prefix passed to shareWith.
     */
    public void shareFacebook() {
        shareWith("com.facebook");
    }
    
    public void shareTwitter() {
        shareWith("com.twitter");
    }
    
    public void shareTumblr() {
        shareWith("com.tumblr");
    }
    
    public void sharePinterest() {
        shareWith("com.pinterest");
    }
    
    // sends the current gif file, narrowed to the first app whose package starts with prefix
    private void shareWith(String prefix) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getFilename())));
        filterByPackageName(this, intent, prefix);
        startActivity(intent);
    }
    
    /**
     * Builds one intent per app that accepts image/gif, each pinned to its package and carrying
     * either the file stream, the URL text, or both, depending on which arguments are non-null.
     */
    protected void displayShareIntents(File shareFile, String mediaUrl) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        List<Intent> intentList = new ArrayList<Intent>();
        Intent sendIntent = null;
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/gif");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // Skips any package whose name contains "fivesecond" after its first character, so
                // this app is left out of the list.
                if(resolveInfo.activityInfo.packageName.indexOf("fivesecond") > 0) {
                    continue;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/gif");
                
                if(mediaUrl != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mediaUrl );
                }
                
                if(shareFile != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                }
                
                intent.setPackage(resolveInfo.activityInfo.packageName);
                intentList.add(intent);
            }
            
            
            // convert intentList to array
            Intent openInChooser = Intent.createChooser(intentList.remove(0), "Select");
            // The first intent becomes the chooser's main target and the rest are offered as
            // initial intents, so each app appears once.
            Intent[] extraIntents = intentList.toArray( new Intent[ intentList.size() ]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            startActivity(openInChooser);
            logEvent("GIF Shared", "intent");
        }
    }
    
    /**
     * The "yes" choice starts the purchase through onBuy; the cancel choice only closes the
     * dialog.
     */
    private void showIAPDialog() {
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.upgrade))
        .setMessage(getString(R.string.upgrade_to_share_gifs_by_url))
        .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBuy(null);
            }
        })
        .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        })
        .show();
    }
    
    @Override
    protected void iapSuccess() {
        doSharing(true);
    }
}
