// Stand-in for the Google AdMob SDK (an ad service, not rebuilt here): an empty ad request.
package com.google.ads;

public class AdRequest {
}
