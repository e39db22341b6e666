/*
 * Background service that turns a list of image paths into a GIF and reports progress through the
 * Messenger passed in the intent. The output size comes from the gif_size preference scaled to the
 * first image's aspect ratio, and the frame rate from gif_fps. Inputs whose names mark them as
 * GIFs are copied aside as their own entries with a thumbnail; the remaining images are resized
 * and encoded in order as frames of one new GIF, which is recorded with its length. The messages
 * sent are progress strings followed by the base filename.
 */
package com.dralatra.android.fiveseconds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GifFromImageProcessor extends IntentService {
	/**
	 * Kept so notifyProgress and notifyDone can read the MESSENGER extra while the intent is
	 * handled.
	 */
	Intent curIntent;
    int width, height, fps;
    String gifFilename, tempPath, gifPath, thumbnailPath, baseFilename;
    ArrayList<String> imagePaths;

	public GifFromImageProcessor() {
		super("GifFromImageProcessor");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		curIntent = intent;

		tempPath = FiveSecondsApplication.fileManager.tmpPath();
		
		// Falls back to a generated name when the caller passes none.
		gifFilename = intent.getExtras().getString("GIFFILENAME",
				Util.genGifFilename());
		imagePaths = (ArrayList<String>) intent.getExtras().get("IMAGES");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		width = Integer.valueOf(prefs.getString("gif_size", "240"));
		// Default size if the first image cannot be loaded: a setting of 240 gives 240×160.
		height = width * 2/3;
		Log.d("fiveseconds","default width=" + width + " height=" + height);

		// Any failure here, including an empty image list, leaves the preference-based size from
		// above.
		try {
			FutureTarget<Bitmap> futureTarget =
					Glide.with(getApplicationContext())
							.asBitmap()
							.load(imagePaths.get(0))
							.submit();
			final Bitmap bitmap = futureTarget.get();
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Log.d("fiveseconds","original video width = " + width + " height = " + height);
			// The longer side of the first image takes the gif_size value and the other side
			// scales with it: 1920×1080 with 240 gives 240×135, and 1080×1920 gives 135×240.
			// Square images take the else branch.
			if(width > height) {
				width = Integer.valueOf(prefs.getString("gif_size", "240"));
				height = (int) (height * (((float)width) / bitmap.getWidth()));
			} else {
				height = Integer.valueOf(prefs.getString("gif_size", "240"));
				width = (int) (width * (((float)height) / bitmap.getHeight()));
			}

			Log.d("fiveseconds","new video width = " + width + " height = " + height);
		} catch(Exception e) {

		}

		
		// Removes the ".gif" extension to get the base name used for the GIF and thumbnail paths.
		baseFilename = gifFilename.replaceFirst("\\.gif$", "");
		
		gifPath = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + baseFilename + ".gif";
		thumbnailPath = FiveSecondsApplication.fileManager.thumbnailPath() + File.separator + baseFilename + ".jpg";
    	
		fps = Integer.valueOf(prefs.getString("gif_fps", "10"));

		// From here imagePaths holds only the non-GIF inputs; GIF inputs are handled inside
		// checkForGifs.
		imagePaths = checkForGifs();

		// If every input was a GIF, nothing is encoded, but 100 and the done message are still
		// sent.
		if(imagePaths.size() > 0) {
			notifyProgress(0);
			encodeGif();
			notifyProgress(50);
		}

		notifyProgress(100);
		
		notifyDone();
	}

	/**
	 * Runs the command as a separate process and blocks until it exits; failures are only logged.
	 */
	private void execute(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		} catch (InterruptedException e) {
			Log.e("fiveseconds", "InterruptedException", e);
		} catch (IOException e) {
			Log.e("fiveseconds", "IOException", e);
		}
	}

	/**
	 * Requires the MESSENGER extra; the receiver gets the base name without the .gif extension.
	 */
	private void notifyDone() {
		Messenger messenger = (Messenger) curIntent.getExtras().get("MESSENGER");
		Message msg = Message.obtain();
		msg.obj = baseFilename;  // return just the filename
		try {
			messenger.send(msg);
		} catch (android.os.RemoteException e1) {
			Log.e("fiveseconds", "Exception sending message", e1);
		}
	}

	
	/**
	 * Progress goes as a string in msg.obj, the same field notifyDone uses for the filename.
	 */
	private void notifyProgress(Integer progress) {
		Messenger messenger = (Messenger) curIntent.getExtras().get("MESSENGER");
		Message msg = Message.obtain();
		msg.obj = progress.toString();
		try {
			messenger.send(msg);
		} catch (android.os.RemoteException e1) {
			Log.e("fiveseconds", "Exception sending message", e1);
		}
	}
	
	public ArrayList<String> checkForGifs() {
		ArrayList<String> files = new ArrayList<>();
		for(String imgPath : imagePaths) {
			File f = new File(imgPath);
			String type = "";
			try {
				// The type is guessed from the file extension only and is null for unknown
				// extensions.
				type = java.net.URLConnection.guessContentTypeFromName(f.getAbsolutePath());
			} catch(StringIndexOutOfBoundsException ignored) {

			}
			boolean isGif = type != null && type.contains("gif");
			if(isGif) {
				// Each GIF input is copied under a newly generated name and registered as its own
				// Gif record instead of becoming a frame.
				String gifFilename = Util.genGifFilename();
				File newFile = new File(gifFilename);

				try {
					FutureTarget<Bitmap> futureTarget =
							Glide.with(this)
									.asBitmap()
									.load(imgPath)
									.submit();
					final Bitmap bitmap = futureTarget.get();
					boolean landscape = bitmap.getWidth() > bitmap.getHeight() ? true : false;
					Bitmap thumb;
					if(landscape) {
						thumb = Util.getResizedBitmap(bitmap, 320, 240);
					} else {
						thumb = Util.getResizedBitmap(bitmap, 240, 320);
					}
					// The thumbnail is at most 320×240 for landscape images and 240×320 for
					// portrait ones.
					Util.storeImage(thumb, Util.thumbFileForGifFilename(gifFilename));
					bitmap.recycle();
					thumb.recycle();
				} catch( FileNotFoundException e ) {
					Log.d("fiveseconds", "file not found", e);
				} catch( Exception e ) {
					Log.d("fiveseconds", "unable to load image", e);
				}

				// The copy and record are attempted even when the thumbnail step failed; a failed
				// copy is only logged.
				try {
					Util.copy(f, newFile);
					Gif.create(gifFilename);
				} catch(Exception e) {
					Log.d("fiveseconds","failed to copy " + f.getAbsolutePath() + " to " + newFile.getAbsolutePath(),e);
				}
			} else {
				files.add(imgPath);
			}
		}
		return files;
	}
    
    private void encodeGif () {
    	// Rounds the per-frame delay: 10 fps gives 100 ms, and 15 fps gives 1000/15 ≈ 66.7, stored
    	// as 67.
    	int framerateDelay = (int) Math.round(1000 / (double) fps);
    	BurstLinker burstLinker = new BurstLinker();
    	try {
			int numImages = imagePaths.size();
			int idx = 0;
			for(String imgPath: imagePaths) {
				Bitmap framePic = Glide.with(getApplicationContext())
						.asBitmap()
						.load(imgPath)
						.submit().get();

				Bitmap framePicResized = Util.getResizedBitmap(framePic, width, height);
    			// The first resized frame fixes the GIF's dimensions and is stored as the
    			// thumbnail; later frames go to the same encoder.
    			if(idx == 0) {
					burstLinker.init(framePicResized.getWidth(), framePicResized.getHeight(), gifPath);
					Util.storeImage(framePicResized, Util.thumbFileForGifFilename(gifPath));
    			}
				burstLinker.connect(framePicResized, Constants.QUANTIZER, Constants.DITHER, 0, 0, framerateDelay);
				idx++;
				// Frame progress runs from just above 25 up to 75: with 4 images it sends 37, 50,
				// 62 and 75.
				notifyProgress((int) (25 + (50.0 * (idx/(float)numImages))));
			}
			burstLinker.release();
			// 4 frames at 100 ms give "0.4s / 4fr."; if any frame throws, both the release and the
			// record are skipped.
			String gifTime = String.format("%.1f", ((double)(numImages*framerateDelay))/1000.) + "s / " + numImages + "fr.";
			Gif.create(gifPath, gifTime);
			

    	} catch (GifEncodeException e) {
    		Log.d("fiveseconds","encode exception", e);
    	} catch( FileNotFoundException e ) {
    		Log.d("fiveseconds","file not found", e);
    	} catch( Exception  e ) {
    		Log.d("fiveseconds","exception", e);
    	}
    }
}
