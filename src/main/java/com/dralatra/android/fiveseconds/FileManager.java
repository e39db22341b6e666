/*
 * The app's folders, all in its private files directory: the GIFs, their JPEG thumbnails, and a
 * scratch folder for copied inputs and extracted frames. Paths are returned as Strings.
 */
package com.dralatra.android.fiveseconds;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManager {
	private final String root;

	public FileManager(Context context) {
		root = context.getFilesDir().getAbsolutePath();
		// Made here as well as in the gallery, since imports can start the app without it.
		ensureFileStructure();
	}

	// No folder name may contain "gif": callers derive thumbnail paths with replace("gif", "jpg").
	public String fiveSecondsPath() {
		return root + File.separator + "fiveseconds";
	}

	public String thumbnailPath() {
		return root + File.separator + "thumbnails";
	}

	public String tmpPath() {
		return root + File.separator + "tmp";
	}

	/**
	 * The folder for one GIF's frames (<n>.jpg), named after the GIF's base name, outside tmpPath()
	 * (MergeGifTask reads every entry of tmpPath() as its own frame); fresh empties it and makes sure
	 * it exists.
	 */
	public String tempPathForGif(String gifFilename, boolean fresh) {
		File dir = new File(root + File.separator + "frames", new File(gifFilename).getName().replaceFirst("\\.gif$", ""));
		if (fresh) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public void ensureFileStructure() {
		new File(fiveSecondsPath()).mkdirs();
		new File(thumbnailPath()).mkdirs();
		new File(tmpPath()).mkdirs();
	}

	public void copy(File src, File dst) throws IOException {
		Util.copy(src, dst);
	}

	/** The video frames output%05d.jpg in tmpPath(), in frame order. */
	public List<String> getJpgPaths() {
		List<String> paths = new ArrayList<>();
		String[] names = new File(tmpPath()).list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				if (name.matches("output\\d{5}\\.jpg"))
					paths.add(tmpPath() + File.separator + name);
		}
		return paths;
	}
}
