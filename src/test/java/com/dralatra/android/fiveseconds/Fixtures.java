package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.hzy.libnsgif.GifDecoder;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/** Shared test helpers: input GIFs, decoding results back, waiting for background work. */
public final class Fixtures {
	private Fixtures() {
	}

	/** Robolectric keeps the app's static fields between tests, and the app is new in each: forget them. */
	public static void resetStatics() throws Exception {
		setStatic(FiveSecondsDatabase.class, "fsDB", null);
		setStatic(Gif.class, "db", null);
		setStatic(GalleryFragment.class, "gifs", null);
		setStatic(Util.class, "gifViews", 0);
		Util.purchaseStatus = Util.PurchaseStatus.NOT_PURCHASED;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Writes a GIF of w x h whose frames are each one solid colour (0xRRGGBB), each shown delayMs. */
	public static File makeGif(File file, int w, int h, int delayMs, int... colours) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			GifEncoder encoder = new GifEncoder(out, w, h, 0);
			for (int colour : colours) {
				int[][] rows = new int[h][w];
				for (int[] row : rows)
					java.util.Arrays.fill(row, colour);
				encoder.addImage(rows, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
			}
			encoder.finishEncoding();
		}
		return file;
	}

	/** A 60 x 40 GIF in the app's GIF folder, with its row and thumbnail, as the app saves them. */
	public static Gif savedGif(int delayMs, int... colours) throws Exception {
		return savedGifOfSize(60, 40, delayMs, colours);
	}

	public static Gif savedGifOfSize(int w, int h, int delayMs, int... colours) throws Exception {
		String path = Util.genGifFilename();
		makeGif(new File(path), w, h, delayMs, colours);
		Gif gif = Gif.create(path, colours.length + "fr.");
		gif = Gif.find(gif.getId());
		gif.generateThumb(null);
		return gif;
	}

	/** Each frame of a GIF file decoded back: its centre pixel (0xRRGGBB) and its delay in ms. */
	public static List<int[]> frames(String path) {
		GifDecoder decoder = new GifDecoder();
		if (!decoder.load(path))
			fail("not a GIF: " + path);
		List<int[]> frames = new ArrayList<>();
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			int delay = decoder.decodeFrame(i);
			Bitmap b = decoder.getBitmap();
			frames.add(new int[] { b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF, delay });
		}
		return frames;
	}

	/** Asserts the GIF's frames have these colours (within near) and this delay. */
	public static void assertFrames(Gif gif, int delay, int... colours) {
		List<int[]> frames = frames(gif.getPath());
		assertEquals(colours.length, frames.size());
		for (int i = 0; i < colours.length; i++) {
			assertTrue("frame " + i + ": " + Integer.toHexString(frames.get(i)[0]), near(colours[i], frames.get(i)[0]));
			assertEquals(delay, frames.get(i)[1]);
		}
	}

	/** The stand-in server on this machine, serving the GIFs of folder (key store made by the build). */
	public static StandInServer startServer(File folder) throws Exception {
		return StandInServer.start(folder, new File("target/stand-in/server.p12"), "changeit");
	}

	/** True if the two colours are within the loss of a GIF's or JPEG's encoding of each other. */
	public static boolean near(int a, int b) {
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 40)
				return false;
		return true;
	}

	/** Runs the main looper while background work (AsyncTask, Glide, loopj) goes on, until done. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's start: SplashActivity opens GalleryActivity. */
	public static ActivityController<GalleryActivity> startGallery() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return Robolectric.buildActivity(GalleryActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}
}
