/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It renders no map: it keeps only the state and members that PartyFinder calls.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}
}
