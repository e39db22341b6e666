/*
 * Holds app-wide constants: the log tag, a GIF update key, quantizer and dither levels, an
 * interstitial view count and purchase identifiers.
 */
package com.dralatra.android.fiveseconds;

public class Constants  {
	public static final String	APP_TAG="fiveseconds";	
	public static final String	GIF_UPDATE="gif_update";
	
	public static final int QUANTIZER = 2;
	public static final int DITHER = 2;
	
	public static final int GIF_VIEWS_FOR_INTERSTITIAL = 5;
	
	public static final String SKU="5s_10sec_noad";
	
	public static final String IAP = "iap";
	
}
