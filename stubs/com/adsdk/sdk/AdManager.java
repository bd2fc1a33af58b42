// Stand-in for the adsdk ad library (com.adsdk.sdk): never has an ad loaded.
package com.adsdk.sdk;

public class AdManager {

	public boolean isAdLoaded() {
		return false;
	}

	/** There is never an ad to show. */
	public void showAd() {
	}
}
