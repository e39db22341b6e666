/*
 * Holds one curated GIF entry parsed from the JSON feed and passes it between screens as a
 * Parcelable. fromJSONArray turns the feed's data array into a list, one entry per element; the
 * constructor reads title and share URL from the element and the rest from its images.gif object.
 * Only fullUrl and thumbUrl survive parceling.
 */
package com.dralatra.android.fiveseconds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuratedImageResult implements Parcelable {
	private String fullUrl;
	private String thumbUrl;
	private String frames;
	private String title;
	private String shareUrl;
	private String gifSize;
	private String duration;
  private static final long serialVersionUID = -760077580686300090L;

  public CuratedImageResult(JSONObject json) {
		try {
			this.title = json.getString("title");
			this.shareUrl = json.getString("shareurl");
			JSONObject gifJSON = json.getJSONObject("images").getJSONObject("gif");
			this.fullUrl = gifJSON.getString("url");
			this.frames = gifJSON.getString("frames");
			this.gifSize = gifJSON.getString("size");
			this.duration = gifJSON.getString("duration");
			this.thumbUrl = gifJSON.getString("thumb");
		} catch (JSONException e) {
			this.fullUrl = null;
			this.thumbUrl = null;
		}
	}

	// Private constructor for parcel
	private CuratedImageResult(Parcel in) {
		// Reads in the same order writeToParcel writes; every other field stays null on this path.
		fullUrl = in.readString();
		thumbUrl = in.readString();
	}

	public String getFullUrl() {
		return fullUrl;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getFrames() {
		return frames;
	}

	public String getTitle() {
		return title;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getDuration() {
		return duration;
	}

	public String getGifSize() {
		String answer = "?";
		try {
			// Bytes to whole kilobytes by integer division: "250000" gives 244; a null or
			// non-numeric size leaves "?".
			answer = "" + ((Long.valueOf(gifSize)) / 1024);
		} catch(Exception e) {}
		return answer;
	}

	// Returns the thumbnail URL
	// Helpful for ArrayAdapters to show the URL string
	@Override
	public String toString() {
		return thumbUrl;
	}

	// Return a list of image results for json array of results
	// Helpful for ArrayAdapters, initial loading
	public static ArrayList<CuratedImageResult> fromJSONArray(JSONArray array) {
		ArrayList<CuratedImageResult> results = new ArrayList<CuratedImageResult>();
		for (int i = 0; i < array.length(); i++) {
			try {
				results.add(new CuratedImageResult(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return results;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(fullUrl);
		out.writeString(thumbUrl);
	}

	public static final Parcelable.Creator<CuratedImageResult> CREATOR = new
			Parcelable.Creator<CuratedImageResult>() {
		public CuratedImageResult createFromParcel(Parcel in) {
			return new CuratedImageResult(in);
		}

		public CuratedImageResult[] newArray(int size) {
			return new CuratedImageResult[size];
		}
	};

}
