/*
 * Checks how GIFs from outside the app arrive: from the clipboard through the gallery's new-GIF
 * sheet, and from ACTION_SEND or ACTION_VIEW intents handled by ChooseGifActivity. A test
 * ContentProvider registered under the authority other.files serves files from a temporary folder
 * as content Uris, so imports go through the content resolver. Each test resets statics, builds
 * the source GIFs, drives the screen, and checks toasts, dialogs, the gallery grid and the decoded
 * frames of what was saved. A file path inside the app's data directory must be refused with a
 * dialog.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards; it holds source files
	 * that lie outside the app's data directory.
	 */
	@Rule
	public TemporaryFolder outside = new TemporaryFolder();

	/** Another app's files as content Uris: content://other.files/<path>, typed by extension. */
	public static class OtherApp extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// The MIME type is chosen by extension alone, so a GIF's bytes under a .png name are
			// reported as image/png.
			return uri.getPath().endsWith(".gif") ? "image/gif" : "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The Uri's path is used as an absolute file path and opened read-only; a missing file
			// throws FileNotFoundException.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries return no cursor, so no display name or size can be read from this provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		Fixtures.resetStatics();
		Robolectric.setupContentProvider(OtherApp.class, "other.files");
	}

	private File sourceGif(String name) throws Exception {
		// Two 40 x 30 frames, red then green, each with 100 ms, which assertRedThenGreen and the
		// 0.2s stats check expect.
		return Fixtures.makeGif(new File(outside.getRoot(), name), 40, 30, 100, 0xFF0000, 0x00FF00);
	}

	private static Uri content(File file) {
		return Uri.parse("content://other.files" + file.getAbsolutePath());
	}

	private static void assertRedThenGreen(Gif gif) {
		// Only the first pixel of each decoded frame is compared, using Fixtures.near.
		List<int[]> frames = Fixtures.frames(gif.getPath());
		assertEquals(2, frames.size());
		assertTrue(Fixtures.near(0xFF0000, frames.get(0)[0]) && Fixtures.near(0x00FF00, frames.get(1)[0]));
		assertTrue(gif.getThumbnailFile().length() > 0);
	}

	/** The gallery's new-GIF button, then "clipboard" in its bottom sheet. */
	private static void gifFromClipboard(GalleryActivity gallery) {
		// Draining the looper after each click lets the sheet's fragment transaction and the
		// click's work run before the next lookup.
		gallery.findViewById(R.id.fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment sheet = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("new_gif_fragment");
		sheet.getDialog().findViewById(R.id.tvChooseClipboard).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView grid(GalleryActivity gallery) {
		// No layout is done, so callers use only the adapter's count and items, not child views.
		return (GridView) gallery.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	@Test
	public void clipboardContentUriOfTypeBecomesNewInGallery() throws Exception {
		GalleryActivity gallery = Fixtures.startGallery().visible().get();
		ClipboardManager clipboard = gallery.getSystemService(ClipboardManager.class);
		// The clip holds a content Uri whose provider reports image/gif.
		clipboard.setPrimaryClip(ClipData.newUri(gallery.getContentResolver(), "copied", content(sourceGif("copied.gif"))));

		gifFromClipboard(gallery);

		assertEquals(1, grid(gallery).getCount());
		assertRedThenGreen((Gif) grid(gallery).getAdapter().getItem(0));
	}

	@Test
	public void clipboardWithoutSuchContentShowsToast() throws Exception {
		GalleryActivity gallery = Fixtures.startGallery().visible().get();
		ClipboardManager clipboard = gallery.getSystemService(ClipboardManager.class);
		File png = new File(outside.getRoot(), "still.png");
		// The PNG-named copy holds GIF bytes, but its provider type is image/png.
		Util.copy(sourceGif("still.gif"), png);
		// The three clips run in order. The null entry leaves the clipboard unset, which only
		// works because it comes first; then plain text, then a Uri typed image/png. Each must add
		// exactly one toast, and the grid stays empty.
		ClipData[] clips = { null, ClipData.newPlainText("text", "not an image"),
				ClipData.newUri(gallery.getContentResolver(), "image", content(png)) };
		for (ClipData clip : clips) {
			if (clip != null)
				clipboard.setPrimaryClip(clip);
			int toasts = ShadowToast.shownToastCount();
			gifFromClipboard(gallery);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("No GIF in the clipboard", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, grid(gallery).getCount());
	}

	@Test
	public void importsSentOrOpenedFromOtherApp() throws Exception {
		// ACTION_SEND carries a content Uri in EXTRA_STREAM, while ACTION_VIEW carries a file Uri
		// as its data.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, content(sourceGif("sent.gif")));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sourceGif("opened.gif")), "image/gif");
		for (Intent intent : new Intent[] { send, view }) {
			// The manifest's filters must resolve both intents to ChooseGifActivity as the first
			// match.
			List<ResolveInfo> handlers = FiveSecondsApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
			assertEquals(ChooseGifActivity.class.getName(), handlers.get(0).activityInfo.name);

			ActivityController<ChooseGifActivity> controller = Robolectric.buildActivity(ChooseGifActivity.class, intent).setup();
			// Each accepted import shows a GifFragment and toasts Saved.
			assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GifFragment);
			assertEquals("Saved", ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
		}
		// Both imports are kept as separate GIFs, each with stats of 0.2s / 2fr. from two 100 ms
		// frames.
		List<Gif> all = Gif.all();
		assertEquals(2, all.size());
		for (Gif gif : all) {
			assertRedThenGreen(gif);
			assertEquals("0.2s / 2fr.", gif.getStats());
		}
	}

	@Test
	public void refusesPathInsideAppData() throws Exception {
		Gif saved = Fixtures.savedGif(100, 0xFF0000);
		String dataDir = FiveSecondsApplication.getInstance().getApplicationInfo().dataDir;
		// The saved file's path with a /./ segment inserted before the data directory's name. The
		// string differs from the data path, but the file is still inside app data.
		File dotted = new File(new File(dataDir).getParent() + "/./" + new File(dataDir).getName() + saved.getPath().substring(dataDir.length()));
		// A directory named like the data directory plus 2: its path starts with the same string
		// but lies outside, so opening a file from it must succeed.
		File sibling = Fixtures.makeGif(new File(dataDir + "2", "x.gif"), 40, 30, 100, 0xFF0000, 0x00FF00);
		// The refused cases are the saved file itself, the dotted path, and a SEND with no stream.
		Intent[] refused = { new Intent(Intent.ACTION_VIEW, Uri.fromFile(saved.toFile())), new Intent(Intent.ACTION_VIEW, Uri.fromFile(dotted)),
				new Intent(Intent.ACTION_SEND) };
		for (Intent intent : refused) {
			ActivityController<ChooseGifActivity> controller = Robolectric.buildActivity(ChooseGifActivity.class, intent).setup();
			// A refusal adds no fragment and shows an alert, and its positive button finishes the
			// activity.
			assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Unable to open this GIF.", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(controller.get().isFinishing());
		}
		// Nothing was imported, so only the saved GIF exists.
		assertEquals(1, Gif.all().size());

		ActivityController<ChooseGifActivity> chooser = Robolectric.buildActivity(ChooseGifActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(sibling))).setup();
		assertTrue(chooser.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GifFragment);
		assertEquals(2, Gif.all().size());
		chooser.pause().stop().destroy();
		// The sibling directory is outside the TemporaryFolder, so the test deletes it itself.
		sibling.delete();
		sibling.getParentFile().delete();
	}
}
