/*
 * Tests the three ways the gallery's new-GIF sheet makes a GIF: from photos listed in MediaStore,
 * from a picked video, and from a camera recording. A test ContentProvider registered under
 * MediaStore's authority serves an images table from in-memory SQLite. The screens are built with
 * Robolectric, and runMaker takes each started maker service from the application shadow and runs
 * it on a thread of its own. made() then checks the gallery grid for one new GIF with a thumbnail.
 * Video frames come from ShadowMediaMetadataRetriever, which is fed for the copy's path after the
 * make button is pressed and before the maker runs.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.hzy.libnsgif.GifDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7-9: new GIFs from photos, a chosen video and the camera, started from the gallery's new-GIF sheet. */
@RunWith(RobolectricTestRunner.class)
public class MakersTest {
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
	private Application app;
	private GalleryActivity gallery;

	/** The media provider's images table (Robolectric has none), queried by volume as the real one is. */
	public static class Media extends ContentProvider {
		/** While set, queries wait, as on a phone with many photos. */
		static volatile boolean slow;
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, which is empty each time
			// the provider is created.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, _data text, datetaken integer, volume text)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The first path segment, external for EXTERNAL_CONTENT_URI, is stored as the volume
			// so that queries can filter by it.
			values.put("volume", uri.getPathSegments().get(0));
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Parks 1 ms at a time until slow is cleared.
			while (slow)
				LockSupport.parkNanos(1_000_000);
			// The caller's selection and arguments are ignored; only the volume filter and the
			// requested order apply.
			return db.query("images", columns, "volume = ?", new String[] { uri.getPathSegments().get(0) }, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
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
		// slow is static, so it is cleared before each test in case an earlier one ended while it
		// was set.
		Media.slow = false;
		app = RuntimeEnvironment.getApplication();
		// Registering under MediaStore.AUTHORITY routes the app's MediaStore queries and inserts
		// to Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap solid(int w, int h, int colour) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// eraseColor takes ARGB, so full alpha is ORed onto the 24-bit colour.
		b.eraseColor(0xFF000000 | colour);
		return b;
	}

	/** A photo file listed in MediaStore's external images, taken at the given time. */
	private void photo(String name, Bitmap picture, long taken) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the photo's colour reaches the maker unchanged.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		listed(file, taken);
	}

	private void listed(File file, long taken) {
		// Inserts a row with the file's path and time taken under the external volume; SQLite
		// assigns the _id.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** A video file; the host's retriever knows nothing of it (see makeFromVideo). */
	private Uri video(String name) throws Exception {
		File file = new File(app.getCacheDir(), name);
		// Writes eight fixed bytes so the file exists; its frames come only from what
		// makeFromVideo feeds the retriever shadow.
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		return Uri.fromFile(file);
	}

	private VideoViewActivity videoScreen(Uri uri) {
		// The video's Uri is passed as the intent's data.
		return Robolectric.buildActivity(VideoViewActivity.class, new Intent().setData(uri)).setup().get();
	}

	/**
	 * Taps the video screen's button and runs the maker, the retriever giving for the copy it hands
	 * over these frames, one every stepUs, and their duration.
	 */
	private void makeFromVideo(VideoViewActivity screen, long stepUs, int w, int h, int... colours) throws Exception {
		screen.findViewById(R.id.make_gif_button).performClick();
		// peekNextStartedService leaves the intent queued, so runMaker still finds it.
		String path = shadowOf(app).peekNextStartedService().getData().getPath();
		// The duration in ms is frames times step in µs divided by 1000; 3 frames at 100,000 µs
		// give 300.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + colours.length * stepUs / 1000);
		// The first colour is also registered at 1 µs. Then each colour is registered at i ×
		// stepUs, which for a step of 100,000 gives 0, 100,000 and 200,000 µs.
		ShadowMediaMetadataRetriever.addFrame(path, 1, solid(w, h, colours[0]));
		for (int i = 0; i < colours.length; i++)
			ShadowMediaMetadataRetriever.addFrame(path, i * stepUs, solid(w, h, colours[i]));
		runMaker();
	}

	private static void settings(String size, String fps) {
		// commit writes synchronously, so a maker started afterwards reads the new values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("gif_size", size).putString("gif_fps", fps).commit();
	}

	/** Starts the app and taps the new-GIF button, then the sheet's entry. */
	private void newGif(int entry) {
		gallery = Fixtures.startGallery().get();
		sheet(entry);
	}

	private void sheet(int entry) {
		gallery.findViewById(R.id.fab).performClick();
		idle();
		// The sheet is found by its fragment tag once the looper has run the transaction.
		DialogFragment sheet = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("new_gif_fragment");
		sheet.getDialog().findViewById(entry).performClick();
		idle();
	}

	private <T extends Activity> T opened(Class<T> type) {
		// Takes the next activity the gallery started, checks its class, and builds that activity
		// from the intent.
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void layout(GridView grid) {
		// A fixed 1080 x 1920 layout makes the grid create the child views that getChildAt
		// returns.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
	}

	/** Waits for the photo screen's grid to list count photos, taps the given cells and its button. */
	private static void choosePhotos(PhotoSelectActivity screen, int count, int... cells) throws Exception {
		GridView grid = screen.findViewById(R.id.gridview);
		// The photos arrive asynchronously, so the count is polled before layout.
		Fixtures.waitFor("the photos", () -> grid.getAdapter().getCount() == count);
		layout(grid);
		for (int cell : cells) {
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
			idle();
		}
		screen.findViewById(R.id.photo_select_button).performClick();
	}

	/** Each cell's pick number, and G where it shows the GIF tag. */
	private static String labels(GridView grid) {
		layout(grid);
		StringBuilder labels = new StringBuilder();
		// Each cell adds its pick-number text, then G if the GIF tag is visible, then a comma. For
		// example, ,1,3G,2, means cell 0 is unpicked, cell 1 is first, cell 2 is third and a GIF,
		// and cell 3 is second.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			labels.append(((TextView) cell.findViewById(R.id.frame_textview)).getText())
					.append(cell.findViewById(R.id.frame_giftag).getVisibility() == View.VISIBLE ? "G," : ",");
		}
		return labels.toString();
	}

	/** Runs the service the screen started, as the system would: on a thread of its own. */
	private void runMaker() throws Exception {
		// getNextStartedService removes the intent from the queue, so each started service is run
		// once.
		Intent intent = shadowOf(app).getNextStartedService();
		Runnable work;
		// The maker class is chosen from the intent's component; the IntentService is only
		// created, and onHandleIntent is called directly.
		if (intent.getComponent().getClassName().equals(GifFromImageProcessor.class.getName())) {
			GifFromImageProcessor service = Robolectric.buildIntentService(GifFromImageProcessor.class, intent).create().get();
			work = () -> service.onHandleIntent(intent);
		} else {
			GifFromVideoProcessor service = Robolectric.buildIntentService(GifFromVideoProcessor.class, intent).create().get();
			work = () -> service.onHandleIntent(intent);
		}
		FutureTask<Void> task = new FutureTask<>(work, null);
		new Thread(task).start();
		Fixtures.waitFor("the maker", task::isDone);
		// get() rethrows any exception from the maker wrapped in an ExecutionException, so a
		// failing maker fails the test.
		task.get();
	}

	/** The GIFs the gallery grid shows. */
	private List<Gif> shown() {
		GridView grid = (GridView) gallery.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		List<Gif> gifs = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			gifs.add((Gif) grid.getAdapter().getItem(i));
		return gifs;
	}

	private static String size(String path) {
		// Reports the first frame's size as WIDTHxHEIGHT, for example 240x180.
		GifDecoder decoder = new GifDecoder();
		decoder.load(path);
		decoder.decodeFrame(0);
		return decoder.getBitmap().getWidth() + "x" + decoder.getBitmap().getHeight();
	}

	/** Checks that the screen closed and the gallery shows one GIF more, with a thumbnail; returns that GIF. */
	private Gif made(Activity screen, List<Gif> before) {
		assertTrue(screen.isFinishing());
		List<Gif> now = shown();
		assertEquals(before.size() + 1, now.size());
		// The new GIF is the first one whose path is not in before; the method returns null only
		// if no path is new.
		for (Gif gif : now) {
			if (before.stream().noneMatch(old -> old.getPath().equals(gif.getPath()))) {
				assertTrue(gif.getThumbnailFile().exists());
				return gif;
			}
		}
		return null;
	}

	/** The user switches to another app: the screen stops and, as the system does then, its window hides. */
	private static <T extends Activity> T away(ActivityController<T> screen) {
		// Pause and stop run first, then the window is hidden; the same activity is returned for
		// the later checks.
		screen.pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
		return screen.get();
	}

	private void cameraApp() {
		// An activity from another package that answers ACTION_VIDEO_CAPTURE with the default
		// category, so the capture intent resolves to it.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Record");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	@Test
	public void makesFromPhotos() throws Exception {
		photo("red.png", solid(80, 60, RED), 1000);
		photo("blue.png", solid(80, 60, BLUE), 2000);
		newGif(R.id.tvChoosePhotos);
		PhotoSelectActivity screen = opened(PhotoSelectActivity.class);
		choosePhotos(screen, 2, 0, 1);
		assertEquals("Selected 2", ShadowToast.getTextOfLatestToast());
		runMaker();

		Gif gif = made(screen, List.of());
		Fixtures.assertFrames(gif, 100, RED, BLUE);
		// Under the default settings, 80 x 60 photos come out at 240 x 180, and two 100 ms frames
		// give 0.2s / 2fr.
		assertEquals("240x180", size(gif.getPath()));
		assertEquals("0.2s / 2fr.", gif.getStats());
	}

	@Test
	public void makesFromChosenVideo() throws Exception {
		newGif(R.id.tvChooseVideo);
		VideoViewActivity screen = opened(VideoViewActivity.class);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("video/*", pick.getType());
		// The picked video's Uri comes back as the result of the GET_CONTENT request.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video("clip.mp4")));
		makeFromVideo(screen, 100_000, 80, 60, RED, GREEN, BLUE);

		Gif gif = made(screen, List.of());
		Fixtures.assertFrames(gif, 100, RED, GREEN, BLUE);
		// Under the default settings, an 80 x 60 video comes out at 320 x 240.
		assertEquals("320x240", size(gif.getPath()));
	}

	@Test
	public void makesFromCamera() throws Exception {
		cameraApp();
		newGif(R.id.tvTakeVideo);
		Intent record = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		// Without a purchase, recording is limited to 5 seconds.
		assertEquals(5, record.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		shadowOf(gallery).receiveResult(record, Activity.RESULT_OK, new Intent().setData(video("VID_1.mp4")));
		VideoViewActivity screen = opened(VideoViewActivity.class);
		makeFromVideo(screen, 100_000, 60, 80, GREEN, RED);

		Gif gif = made(screen, List.of());
		Fixtures.assertFrames(gif, 100, GREEN, RED);
		// Portrait 60 x 80 frames keep their orientation and come out at 240 x 320.
		assertEquals("240x320", size(gif.getPath()));
	}

	@Test
	public void photosCopyGifsInAndEncodeStills() throws Exception {
		photo("red.png", solid(80, 60, RED), 1000);
		File anim = Fixtures.makeGif(new File(app.getCacheDir(), "anim.gif"), 40, 30, 300, GREEN, BLUE);
		// An animated GIF listed between the stills, taken at 2000.
		listed(anim, 2000);
		photo("blue.png", solid(80, 60, BLUE), 3000);
		photo("green.png", solid(80, 60, GREEN), 4000);
		gallery = Fixtures.startGallery().get();
		Media.slow = true; // the photos are found after the grid is first laid out
		PhotoSelectActivity screen = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
		GridView grid = screen.findViewById(R.id.gridview);
		layout(grid);
		Media.slow = false;
		Fixtures.waitFor("the grid told of the photos", () -> grid.getCount() == 4);
		// Four cells, newest first: green, blue, the GIF, red; only the third cell shows the GIF
		// tag.
		assertEquals(",,G,,", labels(grid));
		for (int cell : new int[] { 1, 0, 3, 2, 0 }) // blue, green, red, the GIF, green again
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
		// Picking blue, green, red and the GIF numbers them 1 to 4. Tapping green again unpicks
		// it, and the rest renumber in order: blue 1, red 2, the GIF 3.
		assertEquals(",1,3G,2,", labels(grid));
		screen.findViewById(R.id.photo_select_button).performClick();
		runMaker();

		List<Gif> gifs = shown();
		assertEquals(2, gifs.size());
		// The grid's order of the two new GIFs is not asserted, so the byte-identical copy is
		// found by comparison. The GIF was copied unchanged, and the stills were encoded together,
		// red then blue.
		int copied = Files.mismatch(anim.toPath(), gifs.get(0).toFile().toPath()) == -1 ? 0 : 1;
		assertEquals(-1, Files.mismatch(anim.toPath(), gifs.get(copied).toFile().toPath()));
		assertTrue(gifs.get(copied).getThumbnailFile().exists());
		Fixtures.assertFrames(gifs.get(1 - copied), 100, RED, BLUE);
	}

	@Test
	public void makersReadSizeAndFpsSettings() throws Exception {
		// Size 40 and 5 fps. 60 x 80 photos scale their longer side to 40, giving 30 x 40, and
		// each frame lasts 200 ms.
		settings("40", "5");
		photo("red.png", solid(60, 80, RED), 1000);
		photo("blue.png", solid(60, 80, BLUE), 2000);
		gallery = Fixtures.startGallery().get();
		ActivityController<PhotoSelectActivity> photos = Robolectric.buildActivity(PhotoSelectActivity.class).setup();
		choosePhotos(photos.get(), 2, 0, 1);
		// The photo screen goes to the background before the maker runs, and the GIF must still be
		// made.
		away(photos);
		runMaker();
		Gif gif = made(photos.get(), List.of());
		Fixtures.assertFrames(gif, 200, RED, BLUE);
		assertEquals("30x40", size(gif.getPath()));
		assertEquals("0.4s / 2fr.", gif.getStats());

		VideoViewActivity video = videoScreen(video("a.mp4"));
		List<Gif> before = shown();
		// Four frames 100 ms apart, sampled at 5 fps, keep those at 0 and 200 ms: red and blue.
		makeFromVideo(video, 100_000, 80, 60, RED, GREEN, BLUE, GREEN);
		gif = made(video, before);
		Fixtures.assertFrames(gif, 200, RED, BLUE);
		assertEquals("40x30", size(gif.getPath()));

		settings("30", "10");
		ActivityController<VideoViewActivity> hidden = Robolectric.buildActivity(VideoViewActivity.class, new Intent().setData(video("b.mp4"))).setup();
		before = shown();
		makeFromVideo(away(hidden), 100_000, 60, 80, GREEN, RED);
		gif = made(hidden.get(), before);
		Fixtures.assertFrames(gif, 100, GREEN, RED);
		// At size 30, 60 x 80 scales to 22.5 x 30, and the width comes out as 22.
		assertEquals("22x30", size(gif.getPath()));
	}

	@Test
	public void unreadableInputsMakeNoGif() throws Exception {
		gallery = Fixtures.startGallery().get();
		Files.write(new File(app.getCacheDir(), "broken.jpg").toPath(), new byte[] { 1, 2, 3 });
		listed(new File(app.getCacheDir(), "broken.jpg"), 1000);
		PhotoSelectActivity photos = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
		// With no cell picked, pressing the button finishes the screen and starts no maker.
		choosePhotos(photos, 1);
		assertTrue(photos.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		photos = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
		// Picking the unreadable file starts the maker, which finishes the screen without making a
		// GIF.
		choosePhotos(photos, 1, 0);
		runMaker();
		assertTrue(photos.isFinishing());

		VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
		// Cancelling the video pick finishes the screen.
		shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(video.isFinishing());
		// A missing file shows a toast and finishes the screen without starting a maker.
		video = videoScreen(Uri.fromFile(new File(app.getCacheDir(), "missing.mp4")));
		assertEquals("Unable to open this video.", ShadowToast.getTextOfLatestToast());
		assertTrue(video.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		video = videoScreen(video("bad.mp4"));
		video.findViewById(R.id.make_gif_button).performClick();
		// The retriever shadow throws for the copy's path, so the maker gets no frames and the
		// gallery stays empty.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(shadowOf(app).peekNextStartedService().getData().getPath()),
				new IllegalArgumentException("not a video"));
		runMaker();
		assertTrue(video.isFinishing());
		assertEquals(List.of(), shown());
	}

	@Test
	public void cameraNeedsAnAppAndRecordsTenSecondsWhenPaid() throws Exception {
		newGif(R.id.tvTakeVideo);
		// With no camera app installed, the take-video entry shows a toast and starts nothing.
		assertEquals("No camera app can record video", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gallery).getNextStartedActivity());

		cameraApp();
		Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
		sheet(R.id.tvTakeVideo);
		Intent record = shadowOf(gallery).getNextStartedActivity();
		// After a purchase the limit is 10 seconds, and a cancelled recording opens no video
		// screen.
		assertEquals(10, record.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		shadowOf(gallery).receiveResult(record, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
