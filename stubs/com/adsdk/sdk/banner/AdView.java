// Stand-in for the adsdk ad library (com.adsdk.sdk): the banner type; the app only names it.
package com.adsdk.sdk.banner;

public class AdView {
}
