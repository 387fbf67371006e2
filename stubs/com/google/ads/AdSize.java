// Stand-in for the Google AdMob SDK (an ad service, not rebuilt here): the banner size.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
