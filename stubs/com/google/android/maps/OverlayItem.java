// Stand-in for Google Maps v1 (com.google.android.maps): one marker of an ItemizedOverlay; only its
// point is kept, since title, snippet and marker are only drawn by the real library.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public void setMarker(Drawable marker) {
	}

	public GeoPoint getPoint() {
		return point;
	}
}
