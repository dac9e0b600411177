/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It renders no map: it keeps only the state and members that PartyFinder calls.
 */
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void animateTo(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	/**
	 * Not clamped here, unlike the add-on, which keeps the zoom within 1 to 21.
	 */
	public int setZoom(int level) {
		view.zoom = level;
		return level;
	}
}
