// Stand-in for the ad SDK's banner size (com.google.ads.AdSize): only the BANNER constant that
// DjbeatActivity passes to the AdView stand-in.
package com.google.ads;

public class AdSize {
	/**
	 * Holds no size here, unlike the SDK's BANNER, which is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
