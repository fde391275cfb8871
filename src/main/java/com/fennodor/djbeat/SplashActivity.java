/*
 * Shows the splash layout and, through one delayed task on the main looper, finishes itself
 * SPLASH_TIME milliseconds after creation.
 */
package com.fennodor.djbeat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Opened by DjbeatActivity.onCreate over the main screen. It shows the splash layout and
 * finishes by itself, leaving the main screen.
 */
public class SplashActivity extends Activity {
	/**
	 * In milliseconds; StartTest idles exactly this long to see the splash close.
	 */
	static final int	SPLASH_TIME = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
