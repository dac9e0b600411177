/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It renders no map: it keeps only the state and members that PartyFinder calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager lm;

	public MyLocationOverlay(Context context, MapView mapView) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Follows the providers that are on, until disabled; the fixes are not drawn. */
	public boolean enableMyLocation() {
		for (String provider : lm.getProviders(true))
			lm.requestLocationUpdates(provider, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		lm.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
