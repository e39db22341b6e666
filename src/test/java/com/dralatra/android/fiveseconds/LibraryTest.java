/*
 * Checks Gif's lookup and listing against the database and the app's GIF folder. The tests cover
 * find() by full path, by file name with or without .gif, and by an unknown name, which creates a
 * row once. They also cover all(), which lists only GIF files, newest first, with their rows.
 */
package com.dralatra.android.fiveseconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private FiveSecondsDatabase db;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetStatics();
		db = FiveSecondsDatabase.getInstance(FiveSecondsApplication.getInstance());
	}

	@Test
	public void findReturnsRowByNameOrCreatesItOnce() {
		Gif made = Gif.create(Util.genGifFilename(), "1fr.");
		// A full path and a file name with .gif both resolve to the same row.
		assertEquals(made.getId(), Gif.find(made.getPath()).getId());
		assertEquals("1fr.", Gif.find(made.getFilename() + ".gif").getStats());

		// An unknown name creates a row with empty stats. Looking it up again without the
		// extension returns that same row, so only two rows exist.
		Gif fresh = Gif.find("1234567.gif");
		assertNotEquals(made.getId(), fresh.getId());
		assertEquals("", fresh.getStats());
		assertEquals(fresh.getId(), Gif.find("1234567").getId());
		assertEquals(2, db.getAllGifs().size());
	}

	@Test
	public void allMatchesFilesToRowsNewestFirst() throws Exception {
		Gif older = Fixtures.savedGif(100, 0xFF0000);
		older.toFile().setLastModified(System.currentTimeMillis() - 60_000);
		File newer = Fixtures.makeGif(new File(Util.genGifFilename()), 40, 30, 100, 0x0000FF);
		String folder = FiveSecondsApplication.fileManager.fiveSecondsPath();
		// A non-GIF file and a directory with a .gif name must both be skipped.
		new FileOutputStream(new File(folder, "notes.txt")).close();
		new File(folder, "folder.gif").mkdir();

		List<Gif> all = Gif.all();
		assertEquals(2, all.size());
		assertEquals(newer.getName(), all.get(0).getFilename() + ".gif");
		assertEquals(older.getId(), all.get(1).getId());
		assertEquals("1fr.", all.get(1).getStats());
		// Repeated calls return the same row ids, and the newer file's row was created only once,
		// leaving two database rows.
		assertEquals(all.get(0).getId(), Gif.all().get(0).getId());
		assertEquals(2, db.getAllGifs().size());
	}
}
