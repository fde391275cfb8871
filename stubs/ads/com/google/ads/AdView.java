// Stand-in for the ad SDK's banner view (com.google.ads.AdView), which can't be had here: a plain,
// empty View that fetches and shows no ad. Only the members that DjbeatActivity calls.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Size and ad unit are ignored, unlike in the SDK.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
