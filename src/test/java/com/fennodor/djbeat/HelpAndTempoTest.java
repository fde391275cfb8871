/*
 * Drives the main screen under Robolectric to check two settings that change later behaviour.
 * Pressing a language button in the help dialog must relabel menu buttons and change the text of
 * later dialogs and toasts, and the other button must bring English back. Each BPM press must step
 * the tempo through a fixed cycle and set the step interval. The loop must then restart after
 * sixteen such intervals.
 */
package com.fennodor.djbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Help dialog's language buttons and the BPM button on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndTempoTest {
	DjbeatActivity activity;

	@Before
	public void start() {
		// A new, fully set-up activity for each test, so one test's language or tempo never
		// carries into the next.
		activity = Robolectric.buildActivity(DjbeatActivity.class).setup().get();
	}

	@Test
	public void helpSwitchesTheLanguageOfMenuDialogsAndToasts() {
		activity.findViewById(R.id.btn_tuto).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertTrue(help.findViewById(R.id.txt_tuto) != null);

		// The same help dialog object is pressed again below to switch back.
		help.findViewById(R.id.btn_han).performClick();
		assertEquals("재생", activity.mBtnPlay.getText().toString());
		assertEquals("온라인로드", activity.mBtnWebLoad.getText().toString());
		activity.mBtnSave.performClick();
		EditText title = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_title);
		assertEquals("제목", title.getHint().toString());
		activity.mBtnClear.performClick();
		assertEquals("화면 클리어", ShadowToast.getTextOfLatestToast());

		help.findViewById(R.id.btn_eng).performClick();
		assertEquals("Play", activity.mBtnPlay.getText().toString());
		activity.mBtnSave.performClick();
		title = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_title);
		assertEquals("title", title.getHint().toString());
		activity.mBtnClear.performClick();
		assertEquals("clear", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bpmCyclesTheTempoAndTheLoopFollowsIt() {
		String[] toasts = { "128bpm", "90bpm", "70bpm", "300bpm", "128bpm" };
		// Each interval is 60000 over the tempo, rounded down: 60000 / 128 = 468.75 gives 468, and
		// 60000 / 90 gives 666.
		int[] intervals = { 468, 666, 857, 200, 468 };
		for (int i = 0; i < toasts.length; i++) {
			activity.mBtnBpm.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(intervals[i], activity.intevals);
		}

		activity.findViewById(R.id.btn_1).performClick();
		activity.findViewById(R.id.btn1).performClick();
		activity.mBtnLoop.performClick();
		activity.mBtnPlay.performClick();
		// Sixteen steps of 468 ms put the loop's restart at 7488 ms; pool[0] is read only after
		// idling, so the check sees the pool in place then and not the one the pad tap already
		// played on.
		ShadowLooper.idleMainLooper(16 * 468 - 1, TimeUnit.MILLISECONDS);
		assertFalse(shadowOf(activity.pool[0]).wasResourcePlayed(R.raw.snd1));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(activity.pool[0]).wasResourcePlayed(R.raw.snd1));
	}
}
