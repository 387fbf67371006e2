// Stand-in for the Google Maps v1 add-on (a map renderer served by no registry here): the device's
// location from Android's LocationManager, drawn nowhere.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private Location fix;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		// True even with no provider; the add-on returns false when none is enabled.
		return enabled = true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return fix == null ? null
				: new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/** Runs the runnable once a fix exists: at once if one does. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (fix == null) {
			onFirstFix.add(runnable);
			return false;
		}
		runnable.run();
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
		for (Runnable runnable : onFirstFix) {
			runnable.run();
		}
		onFirstFix.clear();
	}
}
