/*
 * Drives the gallery screen under Robolectric against GIFs saved in the app's folder. Each test
 * resets shared static state, saves fixture GIFs and starts GalleryActivity. It then lays the grid
 * out at a fixed 1080 x 1920 so cells exist and acts through item clicks, long presses and menu
 * items. The checks cover toasts, grid counts, files, database rows and stored stats. Long presses
 * select cells, and two selections show the merge bar, whose result is awaited by polling. Each UI
 * action is followed by draining the main looper, so posted work has run before the assertions.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.hzy.libnsgif.GifDecoder;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Interstitial;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Set by start() or directly by a test; grid(), menu() and the assertions all read it, so a
	 * test must start the gallery first.
	 */
	private GalleryActivity activity;

	@Before
	public void setUp() throws Exception {
		// Static state lives on between tests in the same JVM, so it is reset before each test.
		Fixtures.resetStatics();
		// The fragment keeps a static toasted flag, which reflection sets back to false so each
		// test starts as on a fresh launch; the hint-toast check in
		// showsSavedGifsWithThumbnailLabelAndHint relies on this.
		Field toasted = GalleryFragment.class.getDeclaredField("toasted");
		toasted.setAccessible(true);
		toasted.set(null, false);
	}

	/** Two saved GIFs, A older than B, so the grid shows B then A. */
	private Gif[] twoSaved() throws Exception {
		Gif a = Fixtures.savedGif(100, 0xFF0000, 0x00FF00);
		Gif b = Fixtures.savedGif(100, 0x0000FF);
		// Backdating A by 60 s makes the newest-first order independent of how quickly the two
		// saves follow each other.
		a.toFile().setLastModified(System.currentTimeMillis() - 60_000);
		return new Gif[] { a, b };
	}

	private GridView start() {
		activity = Fixtures.startGallery().visible().get();
		return grid();
	}

	private GridView grid() {
		// The container fragment's root view is the grid. A GridView creates child views only
		// during layout, so it is measured and laid out at exactly 1080 x 1920; without this,
		// getChildAt returns null.
		GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		return grid;
	}

	private void longPress(GridView grid, int position) {
		// Calls the long-click listener directly, passing the position as both position and id.
		// The child at that index matches the adapter position only while the grid is scrolled to
		// the top.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		idle();
	}

	private void menu(int id) {
		// Clicks the options item through Robolectric's activity shadow, then drains the looper so
		// the handler's posted work has run.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper now; the tests call this after each UI action
		// instead of waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Samples the pixel at fractions x and y of the bitmap's size and drops alpha. For example, x
	 * 0.5 and y 0.2 on a 60 x 40 bitmap read pixel (30, 8). The cast fails unless the drawable is
	 * a BitmapDrawable.
	 */
	private static int colourAt(Drawable d, float x, float y) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y)) & 0xFFFFFF;
	}

	@Test
	public void showsSavedGifsWithThumbnailLabelAndHint() throws Exception {
		String path = Util.genGifFilename();
		// red on top, noise below, so that the file passes 1 kB
		Random random = new Random(1);
		try (OutputStream out = new FileOutputStream(path)) {
			GifEncoder encoder = new GifEncoder(out, 60, 40, 0);
			for (int f = 0; f < 2; f++) {
				int[][] rows = new int[40][60];
				for (int y = 0; y < 40; y++)
					for (int x = 0; x < 60; x++)
						rows[y][x] = y < 20 ? 0xFF0000 : random.nextInt(0x1000000);
				// Each of the two frames is given a 200 ms delay.
				encoder.addImage(rows, new ImageOptions().setDelay(200, TimeUnit.MILLISECONDS));
			}
			encoder.finishEncoding();
		}
		// Integer division truncates, so the label is expected to show whole kilobytes; a
		// 1,536-byte file gives 1.
		long kB = new File(path).length() / 1024;
		assertTrue(kB > 0);
		// Registers the row with the stats string that the label should repeat, and builds its
		// thumbnail before the gallery starts.
		Gif.create(path, "0.4s / 2fr.").generateThumb(null);

		GridView grid = start();

		assertEquals(1, grid.getCount());
		View cell = grid.getChildAt(0);
		// The label joins the stored stats and the file size in kB.
		assertEquals("0.4s / 2fr. / " + kB + "kB", ((TextView) cell.findViewById(R.id.gallery_image_label)).getText().toString());
		ImageView thumb = cell.findViewById(R.id.gallery_image);
		// The thumbnail appears asynchronously, so the test polls until the image is a bitmap
		// whose pixel at mid-width and 20% height lies in the red top half.
		Fixtures.waitFor("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& Fixtures.near(colourAt(thumb.getDrawable(), 0.5f, 0.2f), 0xFF0000));
		assertEquals("Touch and hold a GIF to select it", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensPagerThatPlaysAndStoresStats() throws Exception {
		Gif[] g = twoSaved();
		GridView grid = start();
		// Position 1 is A, the older GIF.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		idle();
		// Robolectric records started activities instead of launching them, so the intent is taken
		// from the shadow and used to build GifActivity by hand.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<GifActivity> controller = Robolectric.buildActivity(GifActivity.class, next).setup().visible();
		ViewPager pager = controller.get().findViewById(R.id.gif_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager opens on the tapped position, so page 1 shows A.
		assertEquals(1, pager.getCurrentItem());
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, which is
		// how the fragment for page 1 is found.
		ImageView view = controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.gif_pager + ":1").getView().findViewById(R.id.gif_image_view);
		// Waiting for A's second, green frame shows that playback has advanced before the stats
		// are checked.
		Fixtures.waitFor("second frame", () -> view.getDrawable() != null && Fixtures.near(colourAt(view.getDrawable(), 0.5f, 0.5f), 0x00FF00));
		// Playing A stored its stats from the decoded frames: 2 frames of 100 ms give 0.2s / 2fr.
		assertEquals("0.2s / 2fr.", Gif.find(g[0].getId()).getStats());

		// Switching to page 0 plays B, a single 100 ms frame, so its stats become 0.1s / 1fr.
		pager.setCurrentItem(0);
		idle();
		assertEquals("0.1s / 1fr.", Gif.find(g[1].getId()).getStats());
		controller.pause().stop().destroy();
	}

	@Test
	public void copiesSelected() throws Exception {
		Gif[] g = twoSaved();
		GridView grid = start();
		// Selecting A at position 1 and copying it adds a third GIF.
		longPress(grid, 1);
		menu(R.id.copy);

		assertEquals("Copied 1 GIF(s).", ShadowToast.getTextOfLatestToast());
		assertEquals(3, grid.getCount());
		// The copy is the only row whose id is neither A's nor B's.
		Gif copy = null;
		for (Gif gif : Gif.all())
			if (gif.getId() != g[0].getId() && gif.getId() != g[1].getId())
				copy = gif;
		// The copy carries the stats string 2fr., a non-empty thumbnail and A's two frames, and
		// A's own file is still there.
		assertEquals("2fr.", copy.getStats());
		assertTrue(copy.getThumbnailFile().length() > 0);
		List<int[]> frames = Fixtures.frames(copy.getPath());
		assertEquals(2, frames.size());
		assertTrue(Fixtures.near(0xFF0000, frames.get(0)[0]) && Fixtures.near(0x00FF00, frames.get(1)[0]));
		assertTrue(g[0].toFile().exists());
	}

	@Test
	public void deletesSelected() throws Exception {
		Gif[] g = twoSaved();
		GridView grid = start();
		// Position 0 is B, so B's GIF and thumbnail must be gone from disk and database while A's
		// remain.
		longPress(grid, 0);
		menu(R.id.delete);

		assertEquals("Deleted 1 GIF(s).", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getCount());
		assertFalse(g[1].toFile().exists() || g[1].getThumbnailFile().exists());
		// Reads the database directly rather than through Gif.all(), which lists files, so a row
		// left behind for a deleted file would be counted.
		List<Gif> rows = FiveSecondsDatabase.getInstance(activity).getAllGifs();
		assertEquals(1, rows.size());
		assertEquals(g[0].getId(), rows.get(0).getId());
		assertTrue(g[0].toFile().exists() && g[0].getThumbnailFile().exists());
	}

	/** Presses the merge button and returns the merged GIF, checking its label and thumbnail. */
	private Gif merge(GridView grid, String label) throws Exception {
		View bar = activity.findViewById(R.id.button_bar_layout);
		// The bar must be showing before the click, which the gallery does only for exactly two
		// selected cells.
		assertEquals(View.VISIBLE, bar.getVisibility());
		int count = grid.getAdapter().getCount();
		activity.findViewById(R.id.merge_button).performClick();
		// The merge completes asynchronously, so the test polls until the adapter has grown by
		// one.
		Fixtures.waitFor("merged GIF", () -> grid.getAdapter().getCount() == count + 1);
		// After the merge, the selection is cleared and the bar hides.
		assertEquals(View.GONE, bar.getVisibility());
		// The merged GIF is the newest file, so it sits at position 0.
		Gif merged = (Gif) grid.getAdapter().getItem(0);
		assertEquals(label, merged.getStats());
		assertTrue(merged.getThumbnailFile().length() > 0);
		return merged;
	}

	@Test
	public void mergesTwoSelectedTwiceInOneRun() throws Exception {
		twoSaved();
		Gif c = Fixtures.savedGifOfSize(64, 48, 100, 0x00FFFF, 0xFF8000);
		// Grid order is now B at 0, A at 1 and C, backdated two minutes, at 2.
		c.toFile().setLastModified(System.currentTimeMillis() - 120_000);
		GridView grid = start();
		// Selecting A and then B gives merged frames in selection order, A's red and green and
		// then B's blue, not in grid order.
		longPress(grid, 1);
		longPress(grid, 0);
		Fixtures.assertFrames(merge(grid, "0.3s / 3fr."), 100, 0xFF0000, 0x00FF00, 0x0000FF);
		// the second merge writes frame files under the same names as the first
		longPress(grid, 3);
		longPress(grid, 2);
		Gif second = merge(grid, "0.4s / 4fr.");
		// C's two frames come first, then A's.
		Fixtures.assertFrames(second, 100, 0x00FFFF, 0xFF8000, 0xFF0000, 0x00FF00);
		// The merged GIF takes its size from the first selected GIF, C at 64 x 48.
		Bitmap first = BitmapFactory.decodeFile(second.getPath());
		assertEquals(64, first.getWidth());
		assertEquals(48, first.getHeight());
		// A's 60 x 40 frames are scaled to the first GIF's 64 x 48, with no black margin
		GifDecoder decoder = new GifDecoder();
		decoder.load(second.getPath());
		// Frame index 3 is A's second, green frame; the check reads its last pixel, (63, 47).
		decoder.decodeFrame(3);
		assertTrue(Fixtures.near(0x00FF00, decoder.getBitmap().getPixel(63, 47)));
	}

	@Test
	public void countsViewsAndShowsInterstitialEveryFifthUnpaid() throws Exception {
		twoSaved();
		GridView grid = start();
		// Compares against the count taken before the loop, so shows from earlier in the run do
		// not matter.
		int shown = Interstitial.shownCount();
		for (int view = 2; view <= 10; view++) {
			if (view == 6)
				Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			idle();
			// Views 2 to 4 add nothing and view 5 adds one. From view 6 on the purchase is set, so
			// view 10 adds none and the count stays at shown + 1.
			assertEquals("view " + view, view < 5 ? shown : shown + 1, Interstitial.shownCount());
		}
	}

	@Test
	public void settingsWriteTheMakersPreferences() throws Exception {
		start();
		menu(R.id.settings);
		Intent next = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().visible().get();

		// Picks the third entry of the first list preference and the first entry of the second.
		choose(settings, 0, 2);
		choose(settings, 1, 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The values are stored as strings, and the size preference's summary names the chosen
		// entry.
		assertEquals("480", prefs.getString("gif_size", null));
		assertEquals("5", prefs.getString("gif_fps", null));
		assertEquals("480 pixels", settings.findPreference("gif_size").getSummary().toString());
	}

	@SuppressWarnings("deprecation")
	private static void choose(SettingsActivity settings, int preference, int entry) {
		// Clicking a row of the preference screen's list opens that list preference's dialog. The
		// dialog's list item is then clicked by position, with the looper drained after each step.
		settings.getPreferenceScreen().onItemClick(null, null, preference, preference);
		idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, entry, entry);
		idle();
	}

	@Test
	public void mergeBarShowsOnlyForExactlyTwo() throws Exception {
		twoSaved();
		Fixtures.savedGif(100, 0xFFFFFF);
		GridView grid = start();
		View bar = activity.findViewById(R.id.button_bar_layout);
		View fab = activity.findViewById(R.id.fab);

		// With one cell selected, neither the merge bar nor the new-GIF button shows.
		longPress(grid, 0);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, fab.getVisibility());
		longPress(grid, 1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// While a selection is active, tapping a cell toggles its selection instead of opening it.
		// Selecting a third cell hides the bar, unselecting it shows the bar again, and no
		// activity is started.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		idle();
		assertEquals(View.GONE, bar.getVisibility());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// Unselecting both cells ends the selection: the bar hides and the new-GIF button returns.
		longPress(grid, 0);
		longPress(grid, 1);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, fab.getVisibility());

		// a selected cell's view, recycled for another GIF, shows that GIF's selection
		longPress(grid, 0);
		View cell = grid.getChildAt(0);
		// Rebinding the same view to unselected position 1 must clear the checkbox, and rebinding
		// it to position 0 must set it again.
		grid.getAdapter().getView(1, cell, grid);
		assertFalse(((CheckBox) cell.findViewById(R.id.frame_checkbox)).isChecked());
		grid.getAdapter().getView(0, cell, grid);
		assertTrue(((CheckBox) cell.findViewById(R.id.frame_checkbox)).isChecked());
	}

	@Test
	public void mergeKeepsSelectionOrderAfterReset() throws Exception {
		twoSaved();
		ActivityController<GalleryActivity> controller = Fixtures.startGallery().visible();
		activity = controller.get();
		// The pause and resume run before any selection. Selecting B at 0 and then A at 1 must
		// still order the merged frames by selection: blue, then red and green.
		controller.pause().resume();
		GridView grid = grid();
		longPress(grid, 0);
		longPress(grid, 1);
		Fixtures.assertFrames(merge(grid, "0.3s / 3fr."), 100, 0x0000FF, 0xFF0000, 0x00FF00);
	}
}
