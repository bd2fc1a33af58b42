// Stand-in for the adsdk ad library (com.adsdk.sdk): the callbacks of an ad request.
package com.adsdk.sdk;

public interface AdListener {

	public void adClicked();

	public void adClosed(Ad ad, boolean completed);

	public void adLoadSucceeded(Ad ad);

	public void adShown(Ad ad, boolean succeeded);

	public void noAdFound();
}
