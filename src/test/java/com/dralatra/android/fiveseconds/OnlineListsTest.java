/*
 * Drives the curated and GIPHY result screens end to end against a server that
 * Fixtures.startServer runs over a temporary folder holding two GIFs, written once for the whole
 * class. Each test starts at the gallery, taps a segment and builds the screen from the intent the
 * tap recorded. It then waits for the grid to fill and lays the grid out so its cells exist,
 * checks their labels and thumbnails, opens the pager, watches the GIF play and adds it to the
 * collection. Fixtures.resetStatics runs before each test, while the folder and server are shared
 * by all tests of the class.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {
	/**
	 * Folder the server serves; assertCell also reads file sizes here to build the expected kB
	 * label.
	 */
	private static File served;
	/**
	 * Shared by every test; a test that stops it must start a new one and store it here, so that
	 * stopServer stops the live instance.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		// The tests expect forest.gif to have 3 frames and sunset.gif 2, one per colour argument,
		// and the saved sunset's second frame to carry 200 as its second value.
		Fixtures.makeGif(new File(served, "forest.gif"), 40, 30, 100, 0x00FF00, 0x008000, 0x00FF00);
		Fixtures.makeGif(new File(served, "sunset.gif"), 40, 30, 200, 0xFF8000, 0xFF0000);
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

	private static void idle() {
		// Runs the main-looper tasks queued so far, so clicks and posted work take effect before
		// the test reads the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a segment of the gallery and starts the screen it opens. */
	private static <T extends Activity> T fromGallery(int segment, Class<T> type) {
		GalleryActivity gallery = Fixtures.startGallery().visible().get();
		// Robolectric only records the intent the click starts; the next line builds that activity
		// by hand from it.
		gallery.findViewById(segment).performClick();
		idle();
		return Robolectric.buildActivity(type, shadowOf(gallery).getNextStartedActivity()).setup().visible().get();
	}

	private static GridView laidOut(GridView grid) {
		// A GridView creates no child views until it is measured and laid out, so getChildAt would
		// return null without this.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		return grid;
	}

	private static boolean centre(ImageView view, int colour) {
		// Returns false while the image is still loading, so waitFor keeps polling instead of
		// failing.
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Alpha is masked off before the tolerant comparison, so only the RGB channels count.
		return Fixtures.near(colour, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF);
	}

	/** The cell's label reads "<frames>fr. / <kB>kB" of the served file and its thumbnail shows the first frame. */
	private static void assertCell(View cell, int labelId, int imageId, String name, int frames, int colour) throws Exception {
		// Integer division floors: a 1500-byte file gives "1kB", and anything under 1024 bytes
		// gives "0kB".
		long kB = new File(served, name).length() / 1024;
		assertEquals(frames + "fr. / " + kB + "kB", ((TextView) cell.findViewById(labelId)).getText().toString());
		ImageView thumb = cell.findViewById(imageId);
		Fixtures.waitFor("thumbnail of " + name, () -> centre(thumb, colour));
	}

	/** Taps a cell, then in the pager that opens waits for the GIF to play and adds it to the collection. */
	private static List<int[]> openAndAdd(Activity list, GridView grid, int position, Class<? extends FragmentActivity> type,
			int... colours) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
		FragmentActivity pager = Robolectric.buildActivity(type, shadowOf(list).getNextStartedActivity()).setup().visible().get();
		// The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" scheme,
		// which finds the page for the tapped position.
		GifImageView view = pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.gif_pager + ":" + position).getView().findViewById(R.id.gif_image_view);
		// Each listed colour must show at the centre in turn while the view animates, which proves
		// every frame was decoded and played.
		for (int colour : colours)
			Fixtures.waitFor("frame " + Integer.toHexString(colour), () -> view.isAnimating() && centre(view, colour));

		shadowOf(pager).clickMenuItem(R.id.add_gif);
		// Saving is awaited by polling until the collection holds exactly one GIF.
		Fixtures.waitFor("added", () -> Gif.all().size() == 1);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Gif added = Gif.all().get(0);
		// Expected stats are the delay times the frame count, in seconds; with a delay of 200 and
		// 2 frames this reads "0.4s / 2fr.".
		assertEquals(String.format("%.1fs / %dfr.", view.getDelay() * colours.length / 1000.0, colours.length),
				Gif.find(added.getId()).getStats());
		assertTrue(added.getThumbnailFile().length() > 0);
		return Fixtures.frames(added.getPath());
	}

	/** The one-result screen (nothing starts it yet), given the result as its code reads it, shows the GIF. */
	private static void assertDisplays(Class<? extends Activity> type, Object result) throws Exception {
		// The result goes in the "data" extra, as the display screen reads it; the screen is only
		// set up, not made visible.
		ImageView view = Robolectric.buildActivity(type, new Intent().putExtra("data", (Parcelable) result)).setup().get().findViewById(R.id.ivResult);
		Fixtures.waitFor("full GIF", () -> view.getDrawable() != null);
	}

	@Test
	public void curatedListOpensPagerAndAddsOne() throws Exception {
		CuratedActivity curated = fromGallery(R.id.curatedSegmentedButton, CuratedActivity.class);
		GridView grid = curated.findViewById(R.id.gvResults);
		// The list arrives asynchronously; a count of two means both served GIFs were listed.
		Fixtures.waitFor("curated list", () -> grid.getCount() == 2);
		laidOut(grid);
		assertCell(grid.getChildAt(0), R.id.curated_image_label, R.id.curated_image_view, "forest.gif", 3, 0x00FF00);
		assertCell(grid.getChildAt(1), R.id.curated_image_label, R.id.curated_image_view, "sunset.gif", 2, 0xFF8000);

		// Opens the second cell, so the pager page is 1; the saved GIF must keep both colours in
		// order.
		List<int[]> frames = openAndAdd(curated, grid, 1, CuratedGifActivity.class, 0xFF8000, 0xFF0000);
		assertEquals(2, frames.size());
		assertTrue(Fixtures.near(0xFF8000, frames.get(0)[0]) && Fixtures.near(0xFF0000, frames.get(1)[0]));
		assertEquals(200, frames.get(1)[1]);
		assertDisplays(CuratedImageDisplayActivity.class, grid.getItemAtPosition(1));
	}

	@Test
	public void giphyTrendingThenSearchOpensPagerAndAddsOne() throws Exception {
		GiphySearchActivity search = fromGallery(R.id.giphySegmentedButton, GiphySearchActivity.class);
		GridView grid = search.findViewById(R.id.gvResults);
		// Trending loads on open, before any query, and the search must then replace its two
		// results.
		Fixtures.waitFor("trending", () -> grid.getCount() == 2);

		EditText query = search.findViewById(R.id.etQuery);
		shadowOf(search).setCurrentFocus(query);
		query.setText("unse");
		search.findViewById(R.id.btnSearch).performClick();
		// This partial query is expected to leave exactly one result, sunset.gif, which the next
		// checks read.
		Fixtures.waitFor("search result", () -> grid.getCount() == 1);
		laidOut(grid);
		assertCell(grid.getChildAt(0), R.id.giphy_image_label, R.id.giphy_image_view, "sunset.gif", 2, 0xFF8000);

		List<int[]> frames = openAndAdd(search, grid, 0, GiphyGifActivity.class, 0xFF8000, 0xFF0000);
		assertEquals(2, frames.size());
		assertTrue(Fixtures.near(0xFF8000, frames.get(0)[0]) && Fixtures.near(0xFF0000, frames.get(1)[0]));
		assertDisplays(GiphyImageDisplayActivity.class, grid.getItemAtPosition(0));
	}

	@Test
	public void listsTellWhenNothingIsFoundOrTheServerIsDown() throws Exception {
		GiphySearchActivity search = fromGallery(R.id.giphySegmentedButton, GiphySearchActivity.class);
		GridView grid = search.findViewById(R.id.gvResults);
		Fixtures.waitFor("trending", () -> grid.getCount() == 2);
		EditText query = search.findViewById(R.id.etQuery);
		query.setText("lake");
		search.findViewById(R.id.btnSearch).performClick();
		// An empty search is told by a toast, and the grid must be cleared rather than keep the
		// trending items.
		Fixtures.waitFor("nothing found", () -> "No GIF found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid.getCount());

		// A result whose GIF URL is not served, opened straight in the pager, must end in a
		// failure dialog instead of hanging.
		GiphyImageResult missing = new GiphyImageResult(new JSONObject("{images:{original_still:{url:''},original:"
				+ "{url:'http://fiveseconds.example/gifs/lake.gif',frames:'1',size:'1'}}}"));
		Robolectric.buildActivity(GiphyGifActivity.class, new Intent().putExtra("list", new ArrayList<>(List.of(missing)))).setup().visible();
		Fixtures.waitFor("failure told", () -> "Unable to open this GIF.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Exactly one dialog is showing, so the failure is told once.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

		// With the server down, loading the curated list must fail with a toast and leave the grid
		// empty.
		server.stop();
		try {
			CuratedActivity curated = fromGallery(R.id.curatedSegmentedButton, CuratedActivity.class);
			Fixtures.waitFor("no answer", () -> "Nothing was received. Check your connection.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, ((GridView) curated.findViewById(R.id.gvResults)).getCount());
		} finally {
			// Restarted in finally so later tests and stopServer still find a running server in
			// the static field.
			server = Fixtures.startServer(served);
		}
	}
}
