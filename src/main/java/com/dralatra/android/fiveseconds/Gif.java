/*
 * Represents one saved GIF as a database row plus a .gif file in the app's GIF folder and a .jpg
 * thumbnail in the thumbnail folder, both named from the row's stored filename. The static methods
 * share one lazily opened database. all() lists the folder newest first, pairs each file with its
 * row by name, and creates rows for files that lack one. create stores a name with any trailing
 * .gif removed, and find fills in both paths from the stored name.
 */
package com.dralatra.android.fiveseconds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Gif {

  public static final int CREATE = 0;
  public static final int DESTROY = 1;

  private static FiveSecondsDatabase db;

  private long id;
  private String filename;
  private String path;
  private String thumbnail;
  private String stats;
  private String mediaUrl;

  /**
   * Opened once on first use from the application context and then shared by every static method.
   */
  private static FiveSecondsDatabase getDb() {
    if (db == null) {
      db = FiveSecondsDatabase.getInstance(FiveSecondsApplication.getInstance().getApplicationContext());
    }
    return db;
  }

  /**
   * Returns an empty list when the folder cannot be listed. Rows whose file no longer exists are
   * left out, and every file is checked against every row.
   */
  public static List<Gif> all() {
    // get the current list of gifs
    List<Gif> dbGifs = getDb().getAllGifs();
    List<Gif> gifs = new ArrayList<>();

    File dir = new File(FiveSecondsApplication.fileManager.fiveSecondsPath());
    File[] files = dir.listFiles();

    if (files == null)
      return gifs;

    // sort array by last modified, newest first
    Arrays.sort(files, new Comparator<File>() {
      @Override public int compare(File first, File second) {
        long at = first.lastModified();
        long bt = second.lastModified();
        // Comparing second before first sorts by modification time, newest first.
        return Long.valueOf(bt).compareTo(Long.valueOf(at));
      }
    });

    for (File file : files) {
      // Any name containing ".gif" anywhere qualifies, not only names ending in it.
      if (file.isFile() && file.getName().contains(".gif")) {
        boolean have = false;
        String fname = file.getName();
        // do we have it in the db?
        for (Gif gif : dbGifs) {
          String lname = new File(gif.getPath()).getName();
          if (lname.equals(fname)) {
            gifs.add(gif);
            have = true;
            break;
          }
        }
        if (!have) {
          // no, not in the db
          gifs.add(create(fname));
        }
      }
    }

    return gifs;
  }

  /**
   * Only a trailing ".gif" is removed: "/dir/abc.gif" is stored as "abc", while "abc.gif.bak" is
   * stored unchanged.
   */
  public static Gif create(String path) {
    File file = new File(path);
    return getDb().addGif(file.getName().replaceAll("\\.gif$", ""), "");
  }

  public static Gif create(String path, String stats) {
    File file = new File(path);
    return getDb().addGif(file.getName().replaceAll("\\.gif$", ""), stats);
  }

  public static Gif updateGif(long id, String stats, String mediaUrl) {
    return getDb().updateGif(id, stats, mediaUrl);
  }

  /**
   * Takes the text after the last slash, then drops a trailing .gif, so "/dir/abc.gif" and "abc"
   * find the same row.
   */
  public static Gif find(String identifier) {
    String filename;
    Gif gif;
    if (identifier.contains("/"))
      filename = identifier.substring(identifier.lastIndexOf('/') + 1, identifier.length());
    else
      filename = identifier;
    gif = getDb().getGif(filename.replaceAll("\\.gif$", ""));
    if (gif != null) {
      gif.path = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + gif.filename + ".gif";
      gif.thumbnail = FiveSecondsApplication.fileManager.thumbnailPath() + File.separator + gif.filename + ".jpg";
    }
    return gif;
  }

  public static Gif find(long id) {
    Gif result = getDb().getGif(id);
    if (result != null) {
      result.path = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + result.filename + ".gif";
      result.thumbnail = FiveSecondsApplication.fileManager.thumbnailPath() + File.separator + result.filename + ".jpg";
    }
    return result;
  }

  /**
   * Deletes the GIF file and thumbnail before the row, using paths rebuilt by find.
   */
  public static void destroy(long id) {
    Gif results = find(id);
    File file = results.toFile();
    File thumbnail = results.getThumbnailFile();
    file.delete();
    thumbnail.delete();
    getDb().deleteGif(id);
  }

  /** Removes this gif from the database and deletes the associated file and thumbnail on disk */
  public void destroy() {
    File file = new File(path);
    File thumbnailfile = new File(thumbnail);
    file.delete();
    thumbnailfile.delete();
    getDb().deleteGif(id);
  }

  public Gif(long id, String filename, String stats, String mediaUrl) {
    this.id = id;
    this.filename = filename;
    // Both paths come from the stored filename alone: "abc" maps to abc.gif in the GIF folder and
    // abc.jpg in the thumbnail folder.
    this.path = FiveSecondsApplication.fileManager.fiveSecondsPath() + File.separator + filename + ".gif";
    this.thumbnail = FiveSecondsApplication.fileManager.thumbnailPath() + File.separator + filename + ".jpg";
    this.stats = stats;
    this.mediaUrl = mediaUrl;
  }

  public long getId() {
    return id;
  }

  public String getFilename() {
    return filename;
  }

  public String getPath() {
    return path;
  }

  public String getThumbnailPath() {
    return thumbnail;
  }

  public File toFile() {
    return (new File(path));
  }

  public File getThumbnailFile() {
    return (new File(thumbnail));
  }

  public Uri toUri() {
    return Uri.fromFile(new File(path));
  }

  public Uri getThumbnailUri() {
    return Uri.fromFile(new File(thumbnail));
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public String getStats() {
    return stats;
  }

  public String getLandingUrl() {
    return "http://gifshare.example/5/sec.ond?s=" + getFilename();
  }

  @Override
  public String toString() {
    return this.filename;
  }

  /**
   * The thumbnail path swaps the GIF folder for the thumbnail folder and .gif for .jpg, for
   * example GIF folder/abc.gif becomes thumbnail folder/abc.jpg. If decoding yields null, the
   * exception is caught inside the try, so the result is false.
   */
  public boolean generateThumb(FragmentActivity fragmentActivity) {
    Boolean status = true;
    Bitmap bmp = BitmapFactory.decodeFile(path);
    String thumbnailPath = path.replace(FiveSecondsApplication.fileManager.fiveSecondsPath(), FiveSecondsApplication.fileManager.thumbnailPath()).replaceAll("\\.gif$", ".jpg");

    try {
      Util.storeImage(bmp, thumbnailPath);
      bmp.recycle();
    } catch (Exception e) {
      status = false;
    }

    return status;
  }
}
