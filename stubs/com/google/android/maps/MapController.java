// Stand-in for Google Maps v1 (com.google.android.maps): sets the centre and zoom level that its
// MapView keeps.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	public void setZoom(int zoomLevel) {
		// Stored as given, with no clamping, unlike Google Maps, which keeps the zoom level within
		// the map's range.
		mapView.zoomLevel = zoomLevel;
	}
}
