// Stand-in for the Google AdMob SDK (an ad service, not rebuilt here): a blank banner view.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads no ad. */
	public void loadAd(AdRequest request) {
	}
}
