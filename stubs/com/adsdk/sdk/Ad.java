// Stand-in for the adsdk ad library (com.adsdk.sdk): an ad; none is ever served.
package com.adsdk.sdk;

public class Ad {
}
