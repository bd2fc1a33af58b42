/*
 * Four advert type identifiers as string constants; the FLIP_FULL_SCREEN and UP_DOWN_BANNER values
 * differ from their constant names.
 */
package com.selvobex.performance.ads;

public interface ISUAdvertType {
	public final static String FIXED_BANNER_PORTRAIT_LANDSCAPE = "FIXED_BANNER_PORTRAIT_LANDSCAPE";
	public final static String FIXED_BANNER_PORTRAIT = "FIXED_BANNER_PORTRAIT";
	public final static String FLIP_FULL_SCREEN = "FLIP_FULLSCREEN_IPHONE_IPAD";
	public final static String UP_DOWN_BANNER = "UP_DOWN_BANNER_PORTRAIT";
}
