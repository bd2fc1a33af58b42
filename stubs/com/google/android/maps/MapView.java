// Stand-in for Google Maps v1 (com.google.android.maps): an empty view that draws no tiles; it keeps
// its overlays, centre and zoom level.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	GeoPoint center;
	int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** No tiles are drawn, satellite or not. */
	public void setSatellite(boolean on) {
	}

	public GeoPoint getMapCenter() {
		// Null until setCenter is called, unlike Google Maps, whose view always has a centre.
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
