/*
 * Callbacks for centering the map on a pharmacy or dialing its number.
 */
package org.hs.android.eczane.ankara;

public interface EczaneOverlayItemListener {
	void onShowOnMap(EczaneOverlayItem object);
	void onDial(EczaneOverlayItem object);
}
