/*
 * Robolectric tests of DeepLinkActivity against a local server that serves a generated two-frame
 * GIF. Each test opens a link, then calls download, which stands in for the system's
 * DownloadManager: it fetches the enqueued request and broadcasts that it is complete. The first
 * test follows a good link into GiphyProfileActivity, adds the GIF and saves it. The second test
 * covers a link with no u, a URL with no file behind it, and a second open of a URL already
 * downloaded. setUp resets shared statics before each test so counts and state do not carry over.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	private static final String GIF_URL = "http://fiveseconds.example/gifs/red.gif";
	private static File served;
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		Fixtures.makeGif(new File(served, "red.gif"), 40, 30, 150, 0xFF0000, 0x0000FF);
		server = Fixtures.startServer(served);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		Fixtures.resetStatics();
	}

	private static ActivityController<DeepLinkActivity> open(String u) {
		// A null u gives a link with no query at all. URLEncoder encodes the GIF URL so its colon
		// and slashes stay inside the u value.
		String link = "http://gifshare.example/5/sec.ond" + (u == null ? "" : "?u=" + URLEncoder.encode(u, StandardCharsets.UTF_8));
		return Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
	}

	/** Plays the system's DownloadManager: fetches the enqueued URL to its destination, then reports it. */
	private static void download(DeepLinkActivity activity) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Reads the activity's downloadID, so this only works after the activity has enqueued its
		// request.
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(activity.downloadID));
		File destination = new File(request.getDestination().getPath());
		destination.getParentFile().mkdirs();
		int status = DownloadManager.STATUS_SUCCESSFUL;
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, destination.toPath());
		} catch (FileNotFoundException e) {
			status = DownloadManager.STATUS_FAILED;
		}
		request.setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadID));
		// Runs the activity's download receiver on the main looper before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(GifImageView view, int colour) {
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The view counts as showing a colour only while it animates. The alpha byte is masked off
		// before the centre pixel is compared.
		return view.isAnimating() && Fixtures.near(colour, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF);
	}

	@Test
	public void downloadsLinkedAndShowsItToAddAndSave() throws Exception {
		DeepLinkActivity link = open(GIF_URL).get();
		assertEquals("Downloading GIF…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		download(link);
		Intent shown = shadowOf(link).getNextStartedActivity();
		assertEquals(GiphyProfileActivity.class.getName(), shown.getComponent().getClassName());

		ActivityController<GiphyProfileActivity> controller = Robolectric.buildActivity(GiphyProfileActivity.class, shown).setup().visible();
		GiphyProfileActivity profile = controller.get();
		GifImageView view = profile.findViewById(R.id.gif_image_view);
		Fixtures.waitFor("red frame", () -> shows(view, 0xFF0000));
		// Seeing blue after red shows that the animation moved past the first frame.
		Fixtures.waitFor("blue frame", () -> shows(view, 0x0000FF));

		shadowOf(profile).clickMenuItem(R.id.add_gif);
		// The added GIF is looked up by the base name that the saved copy in Pictures also uses.
		Gif added = Gif.find("gifs_red");
		assertEquals("0.3s / 2fr.", added.getStats());
		List<int[]> frames = Fixtures.frames(added.getPath());
		assertEquals(2, frames.size());
		assertTrue(Fixtures.near(0xFF0000, frames.get(0)[0]) && Fixtures.near(0x0000FF, frames.get(1)[0]));
		int thumb = BitmapFactory.decodeFile(added.getThumbnailPath()).getPixel(20, 15) & 0xFFFFFF;
		assertTrue(Fixtures.near(0xFF0000, thumb));
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(profile).clickMenuItem(R.id.save_to_gallery);
		// Confirms the save dialog. The idle that follows lets the copy finish before the file is
		// read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gifs_red.gif");
		// The copy in Pictures must match the served file byte for byte, not a re-encoded version.
		assertArrayEquals(Files.readAllBytes(new File(served, "red.gif").toPath()), Files.readAllBytes(pictures.toPath()));
		controller.pause().stop().destroy();
	}

	@Test
	public void linkWithoutUOrToNoFileShowsNothingAndARepeatNeedsNoDownload() throws Exception {
		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		assertTrue(open(null).get().isFinishing());
		assertEquals(0, shadowOf(manager).getRequestCount());

		DeepLinkActivity missing = open("http://fiveseconds.example/gifs/none.gif").get();
		download(missing);
		// For a missing file the progress dialog is dismissed and no viewer starts.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(missing).getNextStartedActivity());

		ActivityController<DeepLinkActivity> first = open(GIF_URL);
		// Leaving and returning mid-download must not lose the completion broadcast.
		first.pause().stop().restart().resume(); // left mid-download and back
		download(first.get());
		String uri = shadowOf(first.get()).getNextStartedActivity().getStringExtra("uri");
		first.pause().stop().restart().resume(); // back from the viewer
		// Returning from the viewer must not start the viewer a second time.
		assertNull(shadowOf(first.get()).getNextStartedActivity());
		Intent shown = shadowOf(open(GIF_URL).get()).getNextStartedActivity();
		// Two requests in total, one for the missing file and one for the first open. The third
		// open reuses the file already downloaded, with the same uri, and enqueues nothing.
		assertEquals(2, shadowOf(manager).getRequestCount());
		assertEquals(GiphyProfileActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(uri, shown.getStringExtra("uri"));
		assertTrue(new File(URI.create(uri)).isFile());
	}
}
