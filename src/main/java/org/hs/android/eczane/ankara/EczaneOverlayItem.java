/*
 * Map marker for one pharmacy, holding float coordinates, the address and a normalized phone
 * number, with the snippet built from the address and the raw phone. The user's location is kept
 * in static fields set by setMyLocation, so every item shares it. NaN in those fields means the
 * location is unknown: distance is then 0 and toString drops the distance suffix.
 */
package org.hs.android.eczane.ankara;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class EczaneOverlayItem extends OverlayItem {

	private final String phone;
	private final String address;
	private final float lat, lon;

	/**
	 * One-slot buffer that Location.distanceBetween fills, reused across calls instead of
	 * allocating a new array each time.
	 */
	private static final float[] distanceResultArray = new float[1];
	private static double myLocationLat = Double.NaN;
	private static double myLocationLon = Double.NaN;
	
	public EczaneOverlayItem(float lat, float lon, String title, String address,
			String phone) {
		super(
				new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)),
				title, 
				address + "\nTel: " + phone);
		this.lat = lat;
		this.lon = lon;
		this.address = address;
		// The snippet keeps the raw phone text, while getPhone returns the normalized form or
		// null.
		this.phone = getDialablePhoneNumber(phone);
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public static void setMyLocation(GeoPoint myLocation) {
		if (myLocation == null) {
			myLocationLat = Double.NaN;
			myLocationLon = Double.NaN;
		} else {
			// Converts microdegrees back to degrees for distanceBetween.
			myLocationLat = myLocation.getLatitudeE6() * 1E-6;
			myLocationLon = myLocation.getLongitudeE6() * 1E-6;
		}
	}

	public float getDistanceToMyLocationMeter() {
		if (Double.isNaN(myLocationLat)) {
			return 0f;
		} else {
			Location.distanceBetween(lat, lon, myLocationLat, myLocationLon, distanceResultArray);
			return distanceResultArray[0];
		}
	}
	
	private String getDistanceToMyLocationFormatted() {
		// Rounds to the nearest 100 m: 449 gives "400 m", 950 rounds to 1000 and gives "1.0 km",
		// and 1249 gives "1.2 km".
		int distanceWith100MeterAccuracy = Math.round(getDistanceToMyLocationMeter() / 100) * 100;
		return (distanceWith100MeterAccuracy < 1000) ? distanceWith100MeterAccuracy + " m" : 
			distanceWith100MeterAccuracy/1000f + " km";
	}
	
	@Override
	public String toString() {
		// A distance is appended only after setMyLocation has received a non-null point.
		return getTitle() + (Double.isNaN(myLocationLat) ? "" : " (" + getDistanceToMyLocationFormatted() + ")");
	}

	/**
	 * Strips spaces, brackets and dashes, then adds the 0312 prefix: "444 55 66" becomes
	 * "03124445566"; any other shape yields null.
	 */
	private static String getDialablePhoneNumber(String phone) {
		String cleanPhone = phone.replaceAll("[\\s\\)\\(\\-]+", "");
		if (cleanPhone.length() == 7) {
			cleanPhone = "0312" + cleanPhone;
		} else if (cleanPhone.length() == 10 && cleanPhone.startsWith("312")) {
			cleanPhone = "0" + cleanPhone;
		} else if (cleanPhone.length() == 11 && cleanPhone.startsWith("0312")) {
			// All is well, phone number is dialable
		} else {
			cleanPhone = null;
		}
		return cleanPhone;
	}
}
