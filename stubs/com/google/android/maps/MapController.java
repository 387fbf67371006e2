// Stand-in for the Google Maps v1 add-on (a map renderer served by no registry here): keeps the
// centre and zoom that its MapView reports.
package com.google.android.maps;

public class MapController {
	GeoPoint center;
	int zoom;

	public int setZoom(int zoomLevel) {
		return zoom = zoomLevel;
	}

	public void animateTo(GeoPoint point) {
		// Centres at once; the add-on pans there over time.
		center = point;
	}
}
