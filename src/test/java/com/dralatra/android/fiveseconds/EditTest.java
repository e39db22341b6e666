/*
 * Drives the app's GIF editing screens end to end under Robolectric. Each test saves a small GIF,
 * opens it from the gallery in the viewer, picks an entry on the edit sheet, and steps through the
 * screens that follow by clicks, dialogs and touch events. The main looper is advanced after each
 * UI step, and background work is waited on through Fixtures.waitFor. Results are checked by
 * decoding the written GIF back and comparing sizes, delays and pixel colours within the tolerance
 * of Fixtures.near. Helpers pass state through three fields: viewer is set by edit, request by
 * forResult, and textRows by annotate, so each helper relies on the earlier one having run.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hzy.libnsgif.GifDecoder;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
	/**
	 * Colours are 0xRRGGBB with no alpha, which is the form colour() and Fixtures.frames return
	 * after masking with 0xFFFFFF, so they compare directly.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, CYAN = 0x00FFFF;
	/**
	 * The keep-original dialog's answers: the negative button counts as YES and the neutral as NO,
	 * because every helper passes button == YES to made() as the keep flag.
	 */
	private static final int YES = DialogInterface.BUTTON_NEGATIVE, NO = DialogInterface.BUTTON_NEUTRAL;
	/**
	 * The GifActivity opened by the latest edit() call. next(viewer, ...) and the speed test read
	 * it, so edit must run first.
	 */
	private GifActivity viewer;
	/**
	 * The intent of the latest activity started for a result, kept so that receiveResult can be
	 * matched to the request that started it. Each forResult call overwrites it.
	 */
	private Intent request;
	/**
	 * Top and bottom of the annotation text in GIF pixel rows, filled by annotate() and read by
	 * annotateDrawsTextOnChosenFramesOnly.
	 */
	private float[] textRows;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh app, so cached database handles and counters from an
		// earlier test must be cleared before any screen opens.
		Fixtures.resetStatics();
	}

	private static void idle() {
		// Advances the main looper by 50 ms of virtual time, so posted clicks, dialog shows and
		// short delays run before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Gallery -> tap the first GIF -> its edit menu -> the sheet's entry item. */
	private void edit(int item) {
		// Goes through the splash and gallery screens as a user would. Grid position 0 is the GIF
		// the test saved, as each test saves one before calling edit (or clears and saves anew).
		GalleryActivity gallery = Fixtures.startGallery().visible().get();
		GridView grid = (GridView) gallery.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		grid.performItemClick(null, 0, 0);
		idle();
		// The viewer is built from the intent the gallery actually fired, so the extras it passes
		// are the ones under test.
		viewer = Robolectric.buildActivity(GifActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().visible().get();
		shadowOf(viewer).clickMenuItem(R.id.edit);
		idle();
		DialogFragment sheet = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("edit_gif_fragment");
		// Clicks the sheet's row for the requested editor. The screen it opens is fetched
		// afterwards with next().
		sheet.getView().findViewById(item).performClick();
		idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Guards that the screen about to be built is the one the app asked for, so a wrong
		// navigation fails here rather than later with an unrelated view lookup.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
		idle();
		return screen;
	}

	/** The screen that from opens next. */
	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// The start may be posted from background work, so the looper is pumped until an intent is
		// queued. Only then is it taken, as peek leaves it in place for getNextStartedActivity.
		Fixtures.waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return start(type, shadowOf(from).getNextStartedActivity());
	}

	/** The screen that from opens for a result; its intent is kept in request. */
	private <T extends Activity> T forResult(Activity from, Class<T> type) {
		// Throws a NullPointerException on the next line if nothing was started for a result,
		// which makes a missing navigation fail at once.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		request = next.intent;
		return start(type, request);
	}

	private static void answer(int button) {
		// Clicks a button of the newest AlertDialog. This is the keep-original question in the
		// edit helpers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Opens the dialog of the button, then taps its choice. */
	private static void choose(Activity screen, int button, int choice) {
		screen.findViewById(button).performClick();
		idle();
		// The choice is looked up in the newest dialog, which is the one the button just opened,
		// not in the activity.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		idle();
	}

	private static void tap(Activity screen, int... positions) {
		RecyclerView grid = screen.findViewById(R.id.framegrid);
		for (int position : positions) {
			// Each tap toggles the frame's check, so the same position twice leaves it unchecked.
			// For example, taps 0, 1, 1, 2 check only frames 0 and 2.
			grid.findViewHolderForAdapterPosition(position).itemView.performClick();
			idle();
		}
	}

	/** Frame selection: taps the frames, Done, and hands the result back to the screen that asked. */
	private void selectFrames(Activity asking, int... positions) {
		// Uses the asking screen's pending result intent, so the asking screen must already have
		// started FrameSelectActivity, which happens after the keep-original answer.
		FrameSelectActivity select = forResult(asking, FrameSelectActivity.class);
		tap(select, positions);
		select.findViewById(R.id.frame_select_done_button).performClick();
		// Results are not routed automatically in this test setup, so the select screen's code and
		// data are handed to the asking screen by hand, matched by the intent saved in request.
		shadowOf(asking).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		idle();
	}

	/** Waits until the screen closes after its task, and returns the GIF that is not the original. */
	private static Gif made(Activity screen, Gif original, boolean keep) throws Exception {
		// Saving runs in the background and the screen finishes when it is done, so isFinishing
		// marks the end of the task.
		Fixtures.waitFor("the task", screen::isFinishing);
		List<Gif> all = Gif.all();
		// When the original is kept there are two rows; otherwise the new GIF replaces it and
		// exactly one row remains, and the original's file must be gone.
		assertEquals(keep ? 2 : 1, all.size());
		assertEquals(keep, original.toFile().exists());
		// Rows come back in an order this test does not rely on, so the new GIF is the one whose
		// id differs from the original's.
		Gif made = all.get(0).getId() == original.getId() ? all.get(1) : all.get(0);
		assertTrue(made.getThumbnailFile().length() > 0);
		return made;
	}

	private static List<Bitmap> bitmaps(Gif gif) {
		GifDecoder decoder = new GifDecoder();
		assertTrue(decoder.load(gif.getPath()));
		List<Bitmap> frames = new ArrayList<>();
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			decoder.decodeFrame(i);
			// Each entry is its own ARGB_8888 copy, independent of the decoder's bitmap, so later
			// decodes cannot change frames already in the list.
			frames.add(decoder.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
		}
		return frames;
	}

	/** How many pixels of the bitmap are not near the colour. */
	private static int unlike(Bitmap b, int colour) {
		// Counts every pixel whose red, green or blue differs from colour by more than the 40-step
		// tolerance of Fixtures.near. A result of 0 means the frame is plain colour.
		int count = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (!Fixtures.near(colour, b.getPixel(x, y) & 0xFFFFFF))
					count++;
		return count;
	}

	private static int colour(Bitmap b, int x, int y) {
		// Drops the alpha byte so the value compares with the 0xRRGGBB constants.
		return b.getPixel(x, y) & 0xFFFFFF;
	}

	/** A saved GIF of w x h, two frames, each red on its left half and blue on its right. */
	private static Gif savedHalves(int w, int h) throws Exception {
		// The file goes where the app keeps its GIFs, and its label "2fr." follows the same
		// colours.length + "fr." form as Fixtures.savedGifOfSize.
		String path = Util.genGifFilename();
		try (OutputStream out = new FileOutputStream(path)) {
			GifEncoder encoder = new GifEncoder(out, w, h, 0);
			int[][] rows = new int[h][w];
			for (int[] row : rows) {
				// For w = 60, columns 0 to 29 are red and 30 to 59 blue, so the split sits at w /
				// 2 and moves with any crop or rotation.
				Arrays.fill(row, 0, w / 2, RED);
				Arrays.fill(row, w / 2, w, BLUE);
			}
			for (int i = 0; i < 2; i++)
				encoder.addImage(rows, new ImageOptions().setDelay(100, TimeUnit.MILLISECONDS));
			encoder.finishEncoding();
		}
		Gif gif = Gif.find(Gif.create(path, "2fr.").getId());
		// A thumbnail is written as for app-saved GIFs, because made() later checks that the new
		// GIF also has one.
		gif.generateThumb(null);
		return gif;
	}

	private Gif filter(Gif original, int position, int button) throws Exception {
		edit(R.id.tvFilter);
		FilterActivity screen = next(viewer, FilterActivity.class);
		GridView grid = screen.findViewById(R.id.filtergrid);
		// The filter screen lists 15 filters. Position 5 is the one whose preview this helper
		// checks for inverted colours.
		assertEquals(15, grid.getAdapter().getCount());
		ImageView preview = grid.getAdapter().getView(position, null, grid).findViewById(R.id.imageViewFilter);
		// The preview's pixel (5, 5) must be near the XOR of the first frame's centre colour with
		// white. For example, red 0xFF0000 gives 0x00FFFF, cyan.
		assertTrue(Fixtures.near(0xFFFFFF ^ Fixtures.frames(original.getPath()).get(0)[0],
				colour(((BitmapDrawable) preview.getDrawable()).getBitmap(), 5, 5)));
		// Tapping a filter applies it and then asks whether to keep the original. That question is
		// answered next.
		grid.performItemClick(null, position, position);
		idle();
		answer(button);
		return made(screen, original, button == YES);
	}

	private Gif deleteFrames(Gif original, int button, int... taps) throws Exception {
		edit(R.id.tvFrames);
		FrameActivity screen = next(viewer, FrameActivity.class);
		tap(screen, taps);
		// Rotation acts on the whole GIF, so with frames checked its button is expected to be
		// hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.rotate_button).getVisibility());
		screen.findViewById(R.id.delete_button).performClick();
		idle();
		answer(button);
		return made(screen, original, button == YES);
	}

	/** Annotates frame 1 with "HH" in blue at the top of the GIF; its rows on screen, in GIF pixels, go to textRows. */
	private Gif annotate(Gif original, int button) throws Exception {
		edit(R.id.tvAnnotate);
		TextActivity screen = next(viewer, TextActivity.class);
		// Clicking the text area opens the dialog where the text is typed. The latest dialog is
		// that one.
		screen.findViewById(R.id.text).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_dia)).setText("HH");
		dialog.findViewById(R.id.save_dia).performClick();
		choose(screen, R.id.font, R.id.f4_tv);
		choose(screen, R.id.colour, R.id.c_blue_btns);
		choose(screen, R.id.size, R.id.s50);
		View gif = screen.findViewById(R.id.iv), text = screen.findViewById(R.id.text_on_image);
		// A touch at half the text's height, centred across the image, places the text at the top
		// of the GIF.
		gif.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, gif.getWidth() / 2f, text.getHeight() / 2f, 0));
		idle();
		// The image view shows the 60-pixel-wide GIF, so one GIF pixel spans width / 60 view
		// pixels. For a 300-pixel view the scale is 5, and text from y 50 to 150 gives rows 10 to
		// 30.
		float scale = gif.getWidth() / 60f, top = text.getY() - gif.getY();
		textRows = new float[] { top / scale, (top + text.getHeight()) / scale };
		screen.findViewById(R.id.save).performClick();
		idle();
		answer(button);
		// Frame selection opens after the keep-original answer, and only frame 1 is chosen, so
		// frames 0 and 2 must stay untouched.
		selectFrames(screen, 1);
		return made(screen, original, button == YES);
	}

	/** Places the first sticker on frame 0. */
	private Gif sticker(Gif original, int button) throws Exception {
		edit(R.id.tvStickers);
		StickerChooseActivity chooser = next(viewer, StickerChooseActivity.class);
		GridView grid = chooser.findViewById(R.id.sticker_choose_gridview);
		grid.performItemClick(null, 0, 0);
		idle();
		StickerApplyActivity apply = forResult(chooser, StickerApplyActivity.class);
		// selectFrames overwrites request, so the chooser's request for the apply screen is kept
		// here for the result handed back at the end.
		Intent applyRequest = request;
		shadowOf(apply).clickMenuItem(R.id.save_with_sticker);
		idle();
		answer(button);
		selectFrames(apply, 0);
		Gif made = made(apply, original, button == YES);
		// After the apply screen finishes, its result code goes back to the chooser, which is
		// expected to close so the user lands back in the viewer.
		shadowOf(chooser).receiveResult(applyRequest, shadowOf(apply).getResultCode(), null);
		assertTrue(chooser.isFinishing());
		return made;
	}

	@Test
	public void filterInvertsColours() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN);
		// Red and green inverted give cyan and magenta, and the 100 ms delay must carry over.
		Fixtures.assertFrames(filter(original, 5, NO), 100, CYAN, 0xFF00FF);
	}

	@Test
	public void framesRotate() throws Exception {
		Gif original = savedHalves(60, 40);
		edit(R.id.tvFrames);
		FrameActivity screen = next(viewer, FrameActivity.class);
		screen.findViewById(R.id.rotate_button).performClick();
		idle();
		ListView degrees = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Picks the first entry of the degree list. The checks below match a quarter turn
		// clockwise.
		degrees.performItemClick(null, 0, 0);
		List<Bitmap> frames = bitmaps(made(screen, original, false));
		assertEquals(2, frames.size());
		Bitmap b = frames.get(1);
		assertEquals(40, b.getWidth());
		assertEquals(60, b.getHeight());
		// A 60 x 40 frame becomes 40 x 60, and the red left half moves to the top, so (20, 10) is
		// red and (20, 50) blue.
		assertTrue(Fixtures.near(RED, colour(b, 20, 10)) && Fixtures.near(BLUE, colour(b, 20, 50)));
	}

	@Test
	public void framesDeleteOnlyTheChecked() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN, BLUE, WHITE);
		// Frame 1 is tapped twice and so ends unchecked. Deleting frames 0 and 2 from red, green,
		// blue, white leaves green and white.
		Fixtures.assertFrames(deleteFrames(original, YES, 0, 1, 1, 2), 100, GREEN, WHITE);
	}

	@Test
	public void framesThatCannotBeWrittenSaySoAndLeaveNoFile() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN);
		File thumbs = original.getThumbnailFile().getParentFile();
		// a file where the thumbnail folder was: no thumbnail can be opened
		assertTrue(original.getThumbnailFile().delete() && thumbs.delete() && thumbs.createNewFile());
		// Both rotation and reorder write a new GIF and its thumbnail. Each must report failure by
		// toast and leave only the original file in the GIF folder.
		for (int button : new int[] { R.id.rotate_button, R.id.reorder_button }) {
			edit(R.id.tvFrames);
			FrameActivity screen = next(viewer, FrameActivity.class);
			screen.findViewById(button).performClick();
			idle();
			if (button == R.id.rotate_button)
				((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
			else
				screen.findViewById(R.id.save_reorder_button).performClick();
			Fixtures.waitFor("the task", screen::isFinishing);
			assertEquals("The GIF could not be saved.", ShadowToast.getTextOfLatestToast());
			// One file in the folder means no partial GIF was left beside the original.
			assertEquals(1, original.toFile().getParentFile().list().length);
		}
	}

	@Test
	public void framesSaveCheckedAsImages() throws Exception {
		Fixtures.savedGif(100, RED, GREEN, BLUE);
		edit(R.id.tvFrames);
		FrameActivity screen = next(viewer, FrameActivity.class);
		ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
		ByteArrayOutputStream[] images = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		for (int i = 0; i < 2; i++)
			resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1 + i), images[i]);
		// Frames 0 and 2 are red and blue, which is the order the two saved images are expected
		// in.
		tap(screen, 0, 2);
		screen.findViewById(R.id.save_image_button).performClick();
		idle();
		answer(YES);
		Fixtures.waitFor("saved", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, resolver.getInsertStatements().size());
		int[] expected = { RED, BLUE };
		for (int i = 0; i < 2; i++) {
			Bitmap b = BitmapFactory.decodeByteArray(images[i].toByteArray(), 0, images[i].size());
			// Pixel (30, 20) is the centre of a 60 x 40 frame.
			assertTrue(Fixtures.near(expected[i], colour(b, 30, 20)));
		}
		// a full store: the next image cannot be written
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3), new OutputStream() {
			public void write(int b) {
			}

			public void close() throws IOException {
				throw new IOException("full");
			}
		});
		// The toast count is taken first, because the latest toast is still "Saved" until the
		// failing save reports.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.save_image_button).performClick();
		idle();
		answer(YES);
		Fixtures.waitFor("the second save", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("The images could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	/** Adds a cyan frame (it goes first), checks it when asked, and drags it one place right. */
	private FrameActivity addCyanAndDrag(boolean check) throws Exception {
		edit(R.id.tvFrames);
		FrameActivity screen = next(viewer, FrameActivity.class);
		// Adding a frame opens a colour dialog. The cyan frame is inserted at position 0, so the
		// grid grows from 2 to 3.
		choose(screen, R.id.add_frame_button, R.id.c_cyan_btns);
		RecyclerView grid = screen.findViewById(R.id.framegrid);
		assertEquals(3, grid.getAdapter().getItemCount());
		if (check)
			tap(screen, 0);
		View from = grid.findViewHolderForAdapterPosition(0).itemView;
		float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A full second passes with the finger down, which is longer than the long-press timeout
		// and so starts the grid's drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int step = 1; step <= 10; step++) {
			// The finger moves 1.2 item widths right in ten steps, so the drag passes the
			// neighbour's middle and swaps with it.
			grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + from.getWidth() * 1.2f * step / 10, y, 0));
			idle();
		}
		// Lifting at the final spot ends the drag. Cyan should now be at position 1, between red
		// and green.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + from.getWidth() * 1.2f, y, 0));
		idle();
		return screen;
	}

	@Test
	public void framesAddColourAndReorderByDrag() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN);
		FrameActivity screen = addCyanAndDrag(false);
		screen.findViewById(R.id.save_reorder_button).performClick();
		// No keep-original question is answered here, and made is called with keep false, so
		// reordering replaces the original.
		Fixtures.assertFrames(made(screen, original, false), 100, RED, CYAN, GREEN);
	}

	@Test
	public void framesDeleteTheCheckedFrameAfterItIsDragged() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN);
		FrameActivity screen = addCyanAndDrag(true);
		screen.findViewById(R.id.delete_button).performClick();
		idle();
		answer(NO);
		// The check follows the cyan frame to its new position, so deleting removes cyan rather
		// than the frame now at position 0.
		Fixtures.assertFrames(made(screen, original, false), 100, RED, GREEN);
	}

	@Test
	public void speedSavesTheNewDelay() throws Exception {
		Gif original = Fixtures.savedGif(100, RED, GREEN);
		edit(R.id.tvSpeed);
		viewer.findViewById(R.id.save_button).performClick();
		// Saving without touching the bar must rewrite the GIF with the same frames and delay.
		Gif untouched = made(viewer, original, false);
		Fixtures.assertFrames(untouched, 100, RED, GREEN);
		// the decoder reads a 0 delay as 100 ms; the label shows the delay that was written
		assertEquals("0.2s / 2fr.", untouched.getStats());
		edit(R.id.tvSpeed);
		IndicatorSeekBar bar = viewer.findViewById(R.id.speed);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar starts at 10, and one D-pad step left moves it to 5.
		assertEquals(10, bar.getProgress());
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(5, bar.getProgress());
		viewer.findViewById(R.id.save_button).performClick();
		// Halving the bar from 10 to 5 doubles the delay from 100 to 200 ms.
		Fixtures.assertFrames(made(viewer, untouched, false), 200, RED, GREEN);
	}

	@Test
	public void annotateDrawsTextOnChosenFramesOnly() throws Exception {
		Gif original = Fixtures.savedGif(100, WHITE, WHITE, WHITE);
		List<Bitmap> frames = bitmaps(annotate(original, NO));
		assertEquals(3, frames.size());
		// Frames 0 and 2 were not chosen and must contain no pixel outside the white tolerance.
		assertEquals(0, unlike(frames.get(0), WHITE));
		assertEquals(0, unlike(frames.get(2), WHITE));
		Bitmap b = frames.get(1);
		int blue = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Fixtures.near(0x0404B4, colour(b, x, y))) {
					// Every pixel near the text colour must fall between the rows taken from the
					// screen, so the text lands where it was shown.
					assertTrue("row " + y, y >= textRows[0] && y <= textRows[1]);
					blue++;
				}
		// More than 10 such pixels means the text was drawn and not merely placed.
		assertTrue("blue pixels " + blue, blue > 10);
	}

	@Test
	public void stickerGoesOnChosenFramesOnly() throws Exception {
		Gif original = Fixtures.savedGif(100, WHITE, WHITE);
		List<Bitmap> frames = bitmaps(sticker(original, YES));
		assertEquals(2, frames.size());
		// Frame 0 was chosen and must show the sticker over more than 50 non-white pixels, while
		// frame 1 stays plain white.
		assertTrue(unlike(frames.get(0), WHITE) > 50);
		assertEquals(0, unlike(frames.get(1), WHITE));
	}

	@Test
	public void cropWritesTheRectangle() throws Exception {
		Gif original = savedHalves(80, 40);
		edit(R.id.tvCrop);
		CropActivity screen = next(viewer, CropActivity.class);
		// Crops with the rectangle the screen starts with, without any drag.
		shadowOf(screen).clickMenuItem(R.id.action_crop);
		List<Bitmap> frames = bitmaps(made(screen, original, true));
		assertEquals(2, frames.size());
		Bitmap b = frames.get(1);
		// The expected 64 x 32 from 80 x 40 is four fifths of each side.
		assertEquals(64, b.getWidth());
		assertEquals(32, b.getHeight());
		// The colour split at x 40 lands at x 32 if the rectangle starts 8 pixels in, so x 30 is
		// red and x 34 blue.
		assertTrue(Fixtures.near(RED, colour(b, 30, 16)) && Fixtures.near(BLUE, colour(b, 34, 16)));
	}

	@Test
	public void keepOriginalChoiceDecidesWhetherTheOldOneStays() throws Exception {
		filter(Fixtures.savedGif(100, RED), 5, YES);
		// made() asserts the total GIF count, so all rows are removed between cases to start each
		// from a single GIF.
		clear();
		// Answering NO with frame 0 checked deletes red and replaces the original, leaving one
		// green frame.
		Fixtures.assertFrames(deleteFrames(Fixtures.savedGif(100, RED, GREEN), NO, 0), 100, GREEN);
		clear();
		annotate(Fixtures.savedGif(100, WHITE, WHITE), YES);
		clear();
		sticker(Fixtures.savedGif(100, WHITE), NO);
	}

	private static void clear() {
		// Removes every GIF through its own destroy, so no rows or files from an earlier case
		// count in the next.
		for (Gif gif : Gif.all())
			gif.destroy();
	}

	@Test
	public void cropFollowsTheDraggedRectangle() throws Exception {
		Gif original = savedHalves(80, 40);
		edit(R.id.tvCrop);
		CropActivity screen = next(viewer, CropActivity.class);
		View view = screen.findViewById(R.id.crop_image_view);
		float w = view.getWidth(), h = view.getHeight();
		// The touch starts a tenth of the way in from the top left, which is the corner region of
		// the rectangle, and moves three tenths in, dragging that corner inward.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 10, h / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w * 3 / 10, h * 3 / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * 3 / 10, h * 3 / 10, 0));
		shadowOf(screen).clickMenuItem(R.id.action_crop);
		Bitmap b = bitmaps(made(screen, original, true)).get(0);
		// The expected 48 x 24 from 80 x 40 is three fifths of each side.
		assertEquals(48, b.getWidth());
		assertEquals(24, b.getHeight());
		// A 16-pixel left offset moves the split from x 40 to x 24 and a centred shrink to x 16.
		// Either way, x 14 is expected red and x 18 blue.
		assertTrue(Fixtures.near(RED, colour(b, 14, 12)) && Fixtures.near(BLUE, colour(b, 18, 12)));
	}

	@Test
	public void frameSelectAllAndNone() throws Exception {
		Gif gif = Fixtures.savedGif(100, RED, GREEN, BLUE);
		// Builds the selection screen directly with the file path under the "gifFilename" extra,
		// as the edit screens pass it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameSelectActivity.class).putExtra("gifFilename", gif.getPath());
		ActivityController<FrameSelectActivity> controller = Robolectric.buildActivity(FrameSelectActivity.class, intent).setup().visible();
		FrameSelectActivity select = controller.get();
		ViewGroup buttons = select.findViewById(R.id.frame_select_buttons);
		View done = select.findViewById(R.id.frame_select_done_button);
		// The first child of the button row selects every frame, so position 2 must show a
		// visible, ticked box.
		buttons.getChildAt(0).performClick();
		idle();
		RecyclerView grid = select.findViewById(R.id.framegrid);
		CheckBox check = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frame_checkbox);
		assertTrue(check.isChecked() && check.getVisibility() == View.VISIBLE);
		done.performClick();
		// The result lists the chosen frame positions under "selected", in ascending order.
		assertEquals(Arrays.asList(0, 1, 2), shadowOf(select).getResultIntent().getIntegerArrayListExtra("selected"));
		// The second child clears the selection, so tapping frame 1 leaves it as the only chosen
		// frame.
		buttons.getChildAt(1).performClick();
		idle();
		tap(select, 1);
		// Stopping and resuming the screen must keep the selection of frame 1.
		controller.pause().stop().restart().resume();
		idle();
		done.performClick();
		assertEquals(Arrays.asList(1), shadowOf(select).getResultIntent().getIntegerArrayListExtra("selected"));
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
	}

	@Test
	public void annotateAsksForTextBeforeSaving() throws Exception {
		Fixtures.savedGif(100, RED);
		edit(R.id.tvAnnotate);
		TextActivity screen = next(viewer, TextActivity.class);
		screen.findViewById(R.id.save).performClick();
		idle();
		// Saving with no text shows this message instead of moving on to frame selection.
		assertEquals("Add some text first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the text dialog so the user can type the missing text.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.text_dia) != null);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void stickerBackFromFrameSelectionChangesNothing() throws Exception {
		Gif original = Fixtures.savedGif(100, WHITE);
		edit(R.id.tvStickers);
		StickerChooseActivity chooser = next(viewer, StickerChooseActivity.class);
		((GridView) chooser.findViewById(R.id.sticker_choose_gridview)).performItemClick(null, 0, 0);
		idle();
		StickerApplyActivity apply = forResult(chooser, StickerApplyActivity.class);
		shadowOf(apply).clickMenuItem(R.id.save_with_sticker);
		idle();
		answer(NO);
		// Frame selection is started for a result and then cancelled, like pressing back.
		forResult(apply, FrameSelectActivity.class);
		shadowOf(apply).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		// A cancelled selection keeps the apply screen open and writes nothing. The original stays
		// as the only GIF.
		assertFalse(apply.isFinishing());
		assertEquals(1, Gif.all().size());
		assertTrue(original.toFile().exists());
	}
}
