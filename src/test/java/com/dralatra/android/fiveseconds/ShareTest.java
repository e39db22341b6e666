/*
 * Checks the share sheet of the saved-GIF screen: saving to Pictures, converting to MP4, sharing
 * the file, sharing a link that needs a purchase and an upload, and closing sheets that were
 * restored after recreation. setUp saves one three-frame GIF and opens it from the gallery's first
 * cell. It also registers a chat app that accepts ACTION_SEND of image/gif, so the chooser has
 * exactly one target. share opens the sheet found by tag and taps an entry, and chosen unwraps the
 * intent the chooser carries. Util.purchaseStatus is a static field that the tests set directly.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The saved GIF under test; its file is compared with the copies and is overwritten in the MP4
	 * error case.
	 */
	private Gif gif;
	/**
	 * Kept so a test can recreate the activity, after which activity must be reread from it.
	 */
	private ActivityController<GifActivity> controller;
	private GifActivity activity;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetStatics();
		gif = Fixtures.savedGif(100, 0xFF0000, 0x00FF00, 0x0000FF);
		GalleryActivity gallery = Fixtures.startGallery().visible().get();
		// The gallery's container fragment view is a GridView, which must be measured and laid out
		// before getChildAt(0) returns the saved GIF's cell.
		GridView grid = (GridView) gallery.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
		// Built from the intent the cell click recorded, so GifActivity gets the extras the
		// gallery passes.
		controller = Robolectric.buildActivity(GifActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().visible();
		activity = controller.get();
		// another app that takes shared GIFs
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
		// Without a registered activity and a matching filter, the package manager would resolve
		// no share target.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/gif");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu Share, then the given entry of the share sheet. */
	private void share(int entry) {
		shadowOf(activity).clickMenuItem(R.id.share_button);
		idle();
		// The entry is a view inside the sheet's dialog, so the sheet must be shown, after idle,
		// before the click.
		DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share_gif_fragment");
		sheet.getDialog().findViewById(entry).performClick();
	}

	/** The one app the chooser offers: the chat app, with what it is sent. */
	private Intent chosen() {
		// The app is expected to wrap the real intent in EXTRA_INTENT, aim it at the chat package
		// and offer no extra initial intents.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.chat", sent.getPackage());
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		return sent;
	}

	private static List<Integer> videoFrames(File mp4) throws Exception {
		// Reads frames until getNativeFrame returns null at the end of the stream.
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
		List<Integer> colours = new ArrayList<>();
		Picture frame;
		while ((frame = grab.getNativeFrame()) != null) {
			Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
			// Frames decode in their own colour space, such as YUV420, and must be converted
			// before RGB bytes can be read.
			ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
			// Byte offset of the centre pixel at three bytes per pixel: a 40x30 frame gives 3 *
			// (600 + 20) = 1860, which is pixel 620, row 15, column 20.
			int i = 3 * (rgb.getWidth() * rgb.getHeight() / 2 + rgb.getWidth() / 2);
			byte[] p = rgb.getPlaneData(0);
			// jcodec keeps 8-bit samples as signed bytes shifted by -128, so adding 128 restores
			// 0..255 before packing into 0xRRGGBB.
			colours.add((p[i] + 128) << 16 | (p[i + 1] + 128) << 8 | (p[i + 2] + 128));
		}
		return colours;
	}

	@Test
	public void savesToPicturesAndAsVideoAndSharesTheFile() throws Exception {
		share(R.id.tvSave);
		idle();
		// Saving to Pictures asks for confirmation first, and the positive button performs the
		// copy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gif.toFile().getName());
		assertArrayEquals(Files.readAllBytes(gif.toFile().toPath()), Files.readAllBytes(picture.toPath()));

		share(R.id.tvSaveAsVideo);
		File mp4 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				gif.toFile().getName().replace(".gif", ".mp4"));
		// The MP4 counts as done once its path reaches the media scanner; only then is the file
		// read.
		Fixtures.waitFor("MP4", () -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
		List<Integer> colours = videoFrames(mp4);
		// There must be one video frame per GIF frame, each keeping that frame's colour at its
		// centre.
		assertEquals(3, colours.size());
		for (int i = 0; i < 3; i++)
			assertTrue("frame " + i, Fixtures.near(new int[] { 0xFF0000, 0x00FF00, 0x0000FF }[i], colours.get(i)));

		share(R.id.tvFile);
		Intent sent = chosen();
		assertEquals("image/gif", sent.getType());
		assertEquals(Uri.fromFile(gif.toFile()), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// an unreadable GIF: the MP4 save ends with its error, not waiting forever
		Files.write(gif.toFile().toPath(), "not a GIF".getBytes());
		// The same sheet flow runs on garbage bytes, and the test passes only if the errorSaving
		// dialog shows.
		share(R.id.tvSaveAsVideo);
		Fixtures.waitFor("MP4 error", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && activity.getString(R.string.errorSaving).equals(shadowOf(d).getMessage().toString());
		});
	}

	@Test
	public void sheetsRebuiltByTheSystemCloseOnATap() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.share_button);
		// Both sheets are open before recreate, so the FragmentManager must restore two dialog
		// fragments, and each must remove itself when Cancel is tapped.
		shadowOf(activity).clickMenuItem(R.id.edit);
		idle();
		controller.recreate();
		activity = controller.get();
		for (String tag : new String[] { "share_gif_fragment", "edit_gif_fragment" }) {
			DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			sheet.getDialog().findViewById(R.id.tvCancel).performClick();
			idle();
			assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
		}
	}

	private static byte[] fetch(String url) throws Exception {
		// HttpURLConnection throws FileNotFoundException on a not-found answer, which the unpaid
		// branch expects.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shareLinkAsksForUpgradeUnpaidAndUploadsOncePaid() throws Exception {
		String mediaUrl = "http://gifshare.example/ul/" + gif.toFile().getName();
		StandInServer server = Fixtures.startServer(Files.createTempDirectory("served").toFile());
		try {
			share(R.id.tvUrl);
			idle();
			AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Upgrade", shadowOf(upgrade).getTitle().toString());
			assertEquals("Upgrade to share GIFs by link?", shadowOf(upgrade).getMessage().toString());
			// The accepting answer "Yes" sits on the negative button; pressing it must leave the
			// status NOT_PURCHASED and start nothing.
			assertEquals("Yes", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(Util.PurchaseStatus.NOT_PURCHASED, Util.purchaseStatus);
			assertNull(shadowOf(activity).getNextStartedActivity());
			try {
				// Nothing may be uploaded before payment, so fetching the expected link must fail.
				fetch(mediaUrl);
				throw new AssertionError("uploaded while unpaid");
			} catch (FileNotFoundException expected) {
			}

			Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
			share(R.id.tvUrl);
			// The upload runs in the background, and the chooser appears only after it finishes.
			Fixtures.waitFor("upload", () -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(mediaUrl, chosen().getStringExtra(Intent.EXTRA_TEXT));
			assertArrayEquals(Files.readAllBytes(gif.toFile().toPath()), fetch(mediaUrl));
			// The link is stored on the Gif, so the next share can reuse it.
			assertEquals(mediaUrl, Gif.find(gif.getId()).getMediaUrl());

			share(R.id.tvUrl);
			// Checked without waiting: the stored link is shared at once, without a second upload.
			assertEquals(mediaUrl, chosen().getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			server.stop();
		}
	}

	@Test
	public void shareLinkPaidTellsWhenOfflineOrUploadFails() throws Exception {
		Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the app must refuse before uploading and say so in a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		share(R.id.tvUrl);
		idle();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Back online, but this test started no server, so the upload must fail with an error
		// dialog and no chooser.
		shadowOf(cm).setActiveNetworkInfo(online);
		share(R.id.tvUrl);
		Fixtures.waitFor("upload error", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "The GIF could not be uploaded.".equals(shadowOf(d).getMessage().toString());
		});
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
