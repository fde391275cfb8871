/*
 * Launches the main screen as the launcher would and checks its first state: it starts the splash
 * activity, the pads show 0 to 21, all four grid rows are empty (-1), and an AdView is the last
 * child of the main layout. Then checks that the splash on its own closes after SPLASH_TIME.
 */
package com.fennodor.djbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starting the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsSplashOverTheMainScreen() {
		DjbeatActivity activity = Robolectric.buildActivity(DjbeatActivity.class).setup().get();

		assertEquals(SplashActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		for (int i = 0; i < 22; i++)
			assertEquals(String.valueOf(i), ((Button) activity.findViewById(activity.resid[i])).getText().toString());
		for (int[] row : new int[][] { activity.data, activity.data1, activity.data2, activity.data3 })
			for (int cell : row)
				assertEquals(-1, cell);
		LinearLayout main = (LinearLayout) activity.findViewById(R.id.mainLayout);
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void splashClosesItself() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(splash.isFinishing());
		// Idling exactly SPLASH_TIME lets the splash's delayed finish run.
		ShadowLooper.idleMainLooper(SplashActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
	}
}
