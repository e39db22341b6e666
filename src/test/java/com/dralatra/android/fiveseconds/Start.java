package com.dralatra.android.fiveseconds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do, with Robolectric as the Android host: the launcher SplashActivity
 * opens GalleryActivity. Not a test (surefire doesn't pick it up by itself); run it with
 * mvn -B test -Dtest=Start [-Dgifs=FOLDER]
 * The GIFs of FOLDER are first put into the app's GIF folder with their thumbnails, as a phone would
 * hold them; the screen reached is saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String gifs = System.getProperty("gifs", "");
		File[] files = gifs.isEmpty() ? new File[0] : new File(gifs).listFiles();
		FiveSecondsApplication.fileManager.ensureFileStructure();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().endsWith(".gif")) {
				Util.copy(file, new File(FiveSecondsApplication.fileManager.fiveSecondsPath(), file.getName()));
			}
		}
		for (Gif gif : Gif.all()) {
			if (!gif.getThumbnailFile().exists()) {
				gif.generateThumb(null);
			}
		}

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(GalleryActivity.class, next).setup().visible().get();
		for (int i = 0; i < 50; i++) { // let Glide load the thumbnails on its threads
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File(System.getProperty("user.dir"), "target/screenshot.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Start: " + screen.getClass().getSimpleName() + " shown, screenshot " + out);
	}
}
