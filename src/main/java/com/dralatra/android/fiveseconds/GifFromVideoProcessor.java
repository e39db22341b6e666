/*
 * Turns the video file named by the intent's data into a GIF on the IntentService worker thread.
 * onHandleIntent first fills the shared fields (source path, frame size, frame pattern, fps), then
 * runs createJpgFrames, encodeGif and cleanupTempFolder in that order, since each step reads files
 * the step before wrote. Progress goes to the caller as Message objects through the Messenger in
 * the intent extra "MESSENGER", as a decimal string. The last message carries the video's base
 * filename instead.
 */
package com.dralatra.android.fiveseconds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;

public class GifFromVideoProcessor extends IntentService  {

	String baseFilename;
	String jpgPath;
	String tempPath;
	int fps;
	int width;
	int height;
	
	Intent curIntent = null;
	
	public GifFromVideoProcessor() {
		super("GifFromVideoProcessor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		curIntent = intent;

		tempPath = intent.getData().getPath();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The size preference is stored as a string. It gives the long side, and the default shape
		// is 3:2, so 320 gives 320x213.
		int desiredSize = Integer.valueOf(sp.getString("gif_size", "320"));
		width = desiredSize;
		height = desiredSize*2/3;
		Log.d("fiveseconds", "default width="+width+" height="+height);

		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		// fall back to the default size if the video cannot be read
		try{
			mediaMetadataRetriever.setDataSource(tempPath);
			Bitmap firstFrame = mediaMetadataRetriever.getFrameAtTime();

			width = firstFrame.getWidth();
			height = firstFrame.getHeight();
			Log.d("fiveseconds", "original video width = "+width+" height = "+height);

			// Scales the longer side to desiredSize and keeps the aspect ratio. A 1920x1080 video
			// at 320 gives 320x180, and a 1080x1920 one gives 180x320.
			if (width > height) {
				height = (int) ((float)height * ((float)desiredSize/(float)width));
				width = desiredSize;
			}
			else {
				width = (int) ((float)width * ((float)desiredSize/(float)height));
				height = desiredSize;
			}
			
			Log.d("fiveseconds", "new video width = "+width+" height = "+height);
		}
		catch(Exception e){
			// already set width and height to defaults
		}
		finally{
			try{
				mediaMetadataRetriever.release();
			}
			catch(IOException e){
			}
		}
		// The extension is stripped, so "clip.mp4" becomes "clip", which notifyGallery later sends
		// as the completion message.
		baseFilename = intent.getData().getLastPathSegment().replaceFirst(".mp4","");
		// A String.format pattern filled with the frame index, so frame 3 is written as
		// output00003.jpg.
		jpgPath = FiveSecondsApplication.fileManager.tmpPath() + File.separator + "output%05d.jpg";
		fps = Integer.valueOf(sp.getString("gif_fps", "10"));

		// Leftover frames from an earlier run are cleared first, because encodeGif encodes every
		// file that getJpgPaths lists.
		for (String s:FiveSecondsApplication.fileManager.getJpgPaths())
			new File(s).delete();


		// Progress is reported as 0, up to 50 during extraction, 25 to 75 during encoding, then 99
		// and 100.
		notifyGalleryOfProgress(0);
		createJpgFrames();
		notifyGalleryOfProgress(50);
		encodeGif();
		notifyGalleryOfProgress(99);
		cleanupTempFolder();
		notifyGalleryOfProgress(100);
		notifyGallery();
	}

	/**
	 * Deletes the source video at tempPath as well as the extracted frames.
	 */
	private void cleanupTempFolder() {
		new File(tempPath).delete();
		for (String s:FiveSecondsApplication.fileManager.getJpgPaths())
			new File(s).delete();
	}

	/**
	 * Extracts one frame every 1/fps seconds on the AsyncTask pool and blocks the calling worker
	 * thread until that finishes. Progress is posted to the main looper.
	 */
	private void createJpgFrames() {
		final boolean[] done = {false};
		Runnable r = new Runnable() {
			@Override
			public void run() {
				final Handler handler = new Handler(Looper.getMainLooper());
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(tempPath);
					// At 10 fps this is 100000 µs between frames.
					long frameIntervalInMicro = 1000000 / fps;
					// duration metadata is in milliseconds, frame times are in microseconds
					double duration = Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					duration = 1000 * duration;
					long timeInMicro = 0;
					Bitmap bitmap = null;
					int i = 0;
					// The exact frame rather than the nearest key frame.
					bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
					// A 5 s clip is 5,000,000 µs, which at 100000 µs per frame is 50 frames. The
					// progress below then runs i/50*50, from 1 to 50.
					double totalFrameNum = duration / frameIntervalInMicro;
					// The loop ends when the next time passes the end of the clip or the retriever
					// returns no frame.
					while((timeInMicro < duration)&&(bitmap != null)) {
						String filename = String.format(jpgPath, i++);
						bitmap = Util.getResizedBitmap(bitmap, width, height);
						Util.storeImage(bitmap,filename);
						timeInMicro += frameIntervalInMicro;
						bitmap = retriever.getFrameAtTime(timeInMicro, MediaMetadataRetriever.OPTION_CLOSEST);

						final int progress = (int)(i/totalFrameNum*50);
						handler.post(new Runnable() {
							public void run() {
								notifyGalleryOfProgress(progress);
							}
						});
					}
				} catch (Exception e) {
				} finally {
					try {
						retriever.release();
					} catch (IOException e) {
					}
					// Inside the anonymous Runnable, this is r itself, so this is the same monitor
					// the caller waits on.
					synchronized (this) {
						done[0] = true;
						notify();
					}
				}
			}


		};
		// block this worker thread until the frames are extracted
		try {
			// The lock is held from before the task starts until the wait, so its notify cannot
			// come first; the flag keeps a wakeup without it from ending the wait early.
			synchronized (r) {
				AsyncTask.execute(r);
				while (!done[0])
					r.wait();
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Signals completion over the same Messenger, with the base filename as the message object.
	 */
	private void notifyGallery() {
		Messenger messenger = (Messenger)curIntent.getExtras().get("MESSENGER");
		Message msg = Message.obtain();

		msg.obj = baseFilename;
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.e("fiveseconds", "Exception sending message", e);
		}
	}

	/**
	 * The receiver gets the percentage as a String in msg.obj.
	 */
	private void notifyGalleryOfProgress(Integer val) {
		Messenger messenger = (Messenger)curIntent.getExtras().get("MESSENGER");
		Message msg = Message.obtain();

		msg.obj = val.toString();
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.e("fiveseconds", "Exception sending message", e);
		}
	}

	/**
	 * Encodes the frame files in the order getJpgPaths returns them into a new GIF. It then
	 * registers the GIF with a duration and frame-count label.
	 */
	private void encodeGif() {
		String filename = Util.genGifFilename();
		
		// The frame delay is rounded to whole milliseconds: 10 fps gives 100 ms, 15 fps gives 67
		// ms.
		int timeBetweenInMS = (int)Math.round(1000.0 / (double)fps);
		
		BurstLinker bl = new BurstLinker();
		try {
			int frameNum = 0;
			int totalFrames=FiveSecondsApplication.fileManager.getJpgPaths().size();
			for (String jpgSpecificPath : FiveSecondsApplication.fileManager.getJpgPaths()) {
				Bitmap bitmap = null;
				try {
					// Glide's blocking get() is used here because this runs off the main thread; a
					// failed load falls back to BitmapFactory. The frame files keep their names from one
					// video to the next, so Glide must not answer from its caches.
					bitmap = Glide.with(this).asBitmap().load(jpgSpecificPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).submit().get();
				} catch (Exception e) {
					Log.d("fiveseconds", e.getLocalizedMessage());
                    bitmap = BitmapFactory.decodeFile(jpgSpecificPath);	
				}

				// The first frame sets the GIF's dimensions and is also saved as the JPG
				// thumbnail.
				if (frameNum == 0) {
					bl.init(bitmap.getWidth(), bitmap.getHeight(), filename);
					// take the first frame and save as thumbnail as jpg
					String firstFrameFileNameJPG= Util.thumbFileForGifFilename(filename);
					Util.storeImage(bitmap, firstFrameFileNameJPG);
				}
				bl.connect(bitmap, Constants.QUANTIZER, Constants.DITHER, 0, 0, timeBetweenInMS);
				frameNum++;
				
				// Maps encoding onto 25 to 75. For example, 10 of 40 frames gives 10/40*50+25 =
				// 37.
				int progress = (int)((float)frameNum/(float)totalFrames*50.0+25.0);
				notifyGalleryOfProgress(progress);

			}
			bl.release();
			// For example, 100 ms times 50 frames gives the label "5.0s / 50fr.".
			Gif.create(filename, String.format("%.1f",timeBetweenInMS*totalFrames/1000.0)+"s / "+totalFrames+"fr.");
		}
		catch (IOException e) {
			Log.d("fiveseconds","encode exception", e);
		} catch (GifEncodeException gee) {
			Log.d("fiveseconds","encode exception", gee);
		}
	}

	/**
	 * Returns the rotation metadata, or 0 when it is absent or not a number.
	 */
	private int getOrientation(MediaMetadataRetriever metaRetriever) {
		int rotation = 0;
		try {
			rotation = Integer.parseInt (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		} catch (Exception e) {
			Log.e("fiveseconds",e.toString());
			rotation = 0;
		}
		return rotation;
	}

}
