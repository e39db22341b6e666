/*
 * Holds one entry of a Giphy API response: the URLs of images.original and images.original_still,
 * plus the original's frame count and byte size as strings. fromJSONArray turns a whole response
 * array into a list. The Parcelable methods carry only the two URLs, which is how lists reach
 * activities such as GiphyGifActivity.
 */
package com.dralatra.android.fiveseconds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyImageResult implements Parcelable {
	
	private static final long serialVersionUID = -760077580686300090L;
	private String fullUrl;
	private String thumbUrl;
	private String frames;
	private String gifSize;

	/**
	 * Any missing field nulls both URLs, since fullUrl is assigned first. fromJSONArray uses that
	 * null to drop the entry.
	 */
	public GiphyImageResult(JSONObject jsonObject) {
		try {
			JSONObject images = jsonObject.getJSONObject("images");
            JSONObject originalStill = images.getJSONObject("original_still");
            JSONObject original = images.getJSONObject("original"); 
            this.fullUrl = original.getString("url");
            this.thumbUrl = originalStill.getString("url");
			this.frames = original.getString("frames");
			this.gifSize = original.getString("size"); 
		} catch (JSONException e) {
			this.fullUrl = null;
			this.thumbUrl = null;
		}
	}
	
	public String getFullUrl() {
		return fullUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	@Override
	public String toString() {
		return this.thumbUrl;
	}
	
	public String getFrames() {
		return frames;
	}

	/**
	 * Converts bytes to whole kilobytes, so "2500000" gives "2441". A null or non-numeric size
	 * gives "?".
	 */
	public String getGifSize() {
		String ret = "?";
		try{
			ret = ""+Long.valueOf(this.gifSize)/1024;
		}
		catch(Exception e){
		}
		return ret;
	}
	
	/**
	 * Entries that are not JSON objects or lack an image field are skipped, so the result can be
	 * shorter than the array.
	 */
	public static ArrayList<GiphyImageResult> fromJSONArray(JSONArray array) {
		ArrayList<GiphyImageResult> results = new ArrayList<GiphyImageResult>();
		for (int i=0; i<array.length(); i++) {
			try {
				GiphyImageResult result = new GiphyImageResult(array.getJSONObject(i));
				if (result.getFullUrl() != null)
					results.add(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return results;
	}
	
	// parcelling part
    private GiphyImageResult(Parcel in){
		this.fullUrl = in.readString();
        this.thumbUrl = in.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.fullUrl);
		dest.writeString(this.thumbUrl);
	}

	public static final Parcelable.Creator<GiphyImageResult> CREATOR
	= new Parcelable.Creator<GiphyImageResult>() {
		public GiphyImageResult createFromParcel(Parcel in) {
			return new GiphyImageResult(in); 
		}

		public GiphyImageResult[] newArray(int size) {
			return new GiphyImageResult[size];
		}
};
}
