/*
 * Static helpers shared by the screens and services: file names and copies, sizes of the screen,
 * bitmaps, orientation locks, the purchase state and the GIF view count behind interstitials.
 */
package com.dralatra.android.fiveseconds;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import standin.Interstitial;

public class Util {

	public enum PurchaseStatus { NOT_PURCHASED, PURCHASED }

	/** Unpaid until the billing connection finds the purchase or a purchase succeeds. */
	public static PurchaseStatus purchaseStatus = PurchaseStatus.NOT_PURCHASED;

	private static int gifViews = 0;
	private static long lastGifTime = 0;

	/** Releases the drawables of a view tree so a destroyed screen does not hold its bitmaps. */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			// an AdapterView does not support removeAllViews
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	/** Copies the Uri's content into a new file under tmpPath(); null if it cannot be read. */
	public static File getFileFromUri(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
		// a time stamp, so the name is new and longer than a progress percentage
		File file = new File(FiveSecondsApplication.fileManager.tmpPath(), System.currentTimeMillis() + (ext == null ? "" : "." + ext));
		try (InputStream in = cr.openInputStream(uri)) {
			copy(in, file);
			return file;
		} catch (Exception e) {
			Log.e(Constants.APP_TAG, "cannot copy " + uri, e);
			file.delete();
			return null;
		}
	}

	/** A new full path <fiveSecondsPath>/<time stamp>.gif, never the same twice in a run. */
	public static synchronized String genGifFilename() {
		long time = Math.max(System.currentTimeMillis(), lastGifTime + 1);
		lastGifTime = time;
		return FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + time + ".gif";
	}

	public static void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			copy(in, dst);
		}
	}

	private static void copy(InputStream in, File dst) throws IOException {
		try (OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
	}

	/** Closes the encoder of a GIF whose export failed, and removes the GIF and its thumbnail. */
	public static void discardGif(BurstLinker encoder, String gifFilename) {
		try {
			encoder.release();
		} catch (GifEncodeException e) {
			Log.d("fiveseconds", "encode exception", e);
		}
		new File(gifFilename).delete();
		new File(thumbFileForGifFilename(gifFilename)).delete();
	}

	/** <thumbnailPath>/<base>.jpg for a GIF given by full path or file name. */
	public static String thumbFileForGifFilename(String gifFilename) {
		String base = new File(gifFilename).getName().replaceFirst("\\.gif$", "");
		return FiveSecondsApplication.fileManager.thumbnailPath() + File.separator + base + ".jpg";
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		return 0;
	}

	/** Counts a GIF view; every GIF_VIEWS_FOR_INTERSTITIAL-th one shows an ad unless paid. */
	public static void logGifView(Activity activity) {
		gifViews++;
		Log.d(Constants.APP_TAG, "gif views: " + gifViews);
		if (gifViews % Constants.GIF_VIEWS_FOR_INTERSTITIAL == 0 && purchaseStatus != PurchaseStatus.PURCHASED)
			Interstitial.show(activity);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Keeps the current orientation, so a rotation does not recreate the screen during work. */
	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** The width of one cell in the two-column grids. */
	public static int getImageGridWidthForDevice(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels / 2;
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/** Writes the bitmap as a JPEG file. */
	public static void storeImage(Bitmap bitmap, String filename) throws IOException {
		try (OutputStream out = new FileOutputStream(filename)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/**
	 * Adds the bitmap to MediaStore images as a JPEG dated now, so pickers that sort by date taken
	 * list it first. Returns its content Uri as a String, or null.
	 */
	public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		Uri url = null;
		try {
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = cr.openOutputStream(url)) {
				source.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			return url.toString();
		} catch (Exception e) {
			Log.e(Constants.APP_TAG, "cannot insert image", e);
			if (url != null)
				cr.delete(url, null, null);
			return null;
		}
	}
}
