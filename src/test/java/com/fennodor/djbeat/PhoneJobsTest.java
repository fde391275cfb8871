/*
 * Runs the main screen's offline features as taps on real views under Robolectric, then checks
 * grid arrays, pad labels and colours, toasts, saved preferences and SoundPool objects. A test
 * reads a pool from activity.pool only when it needs it, because the tests expect pools to be
 * swapped after a pad plays, on clear, on pause and on an output switch. Time moves only through
 * idle(). Dialogs are filled and confirmed through answer(), which WebTest also uses.
 */
package com.fennodor.djbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs that need no server, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
	ActivityController<DjbeatActivity> controller;
	DjbeatActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume; the controller is kept so a test can pause and
		// destroy.
		controller = Robolectric.buildActivity(DjbeatActivity.class).setup();
		activity = controller.get();
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
	}

	static void idle(int ms) {
		// Advances the main looper's clock by ms and runs every task due by then; 0 runs only the
		// tasks already due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	int image(int id) {
		// The drawable resource the cell's image came from, such as R.drawable.node1 for an empty
		// cell.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	AlertDialog dialog(int button, String... fields) {
		return answer(activity, button, fields);
	}

	/** Opens a save, share, load or web-load dialog, fills its fields and presses ok. */
	static AlertDialog answer(Activity activity, int button, String... fields) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Save and share dialogs take a title and a script, the others only a number; extra fields
		// throw ArrayIndexOutOfBoundsException, and fields left out keep their text.
		int[] ids = button == R.id.btn_save || button == R.id.btn_share
				? new int[] { R.id.edt_title, R.id.edt_script } : new int[] { R.id.edt_num };
		for (int i = 0; i < fields.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		return dialog;
	}

	@Test
	public void moreAndBackSwitchTheMenuRows() {
		tap(R.id.btn_Menu2);
		assertEquals(View.GONE, activity.findViewById(R.id.TableRow_Set1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TableRow_Set2).getVisibility());
		tap(R.id.btn_Menu1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TableRow_Set1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.TableRow_Set2).getVisibility());
	}

	@Test
	public void setsRelabelAndRecolourThePads() {
		int[] sets = { R.id.btn_set1, R.id.btn_set2, R.id.btn_set3, R.id.btn_set4 };
		String[] toasts = { "0-21 set", "22-43 set", "44-65 set", "66-87 set" };
		for (int mode : new int[] { 3, 1, 2, 0 }) {
			tap(sets[mode]);
			assertEquals(toasts[mode], ShadowToast.getTextOfLatestToast());
			for (int i = 0; i < 22; i++) {
				Button pad = (Button) activity.findViewById(activity.resid[i]);
				// Pad i of set mode reads mode times 22 plus i: the fifth pad of set 3 (mode 2, i
				// 4) reads 48.
				assertEquals(String.valueOf(mode * 22 + i), pad.getText().toString());
				if (i < 9)
					assertEquals(activity.pallete[mode * 22 + i], ((ColorDrawable) pad.getBackground()).getColor());
			}
		}
	}

	@Test
	public void aPadPlaysItsSoundAndItsPoolIsReloaded() {
		tap(R.id.btn_set2);
		// Set 2 starts at 22, so btn3 plays sound 24; the pool is taken before the tap.
		SoundPool played = activity.pool[24];
		tap(R.id.btn3);
		assertTrue(shadowOf(played).wasResourcePlayed(R.raw.hit));
		// Within 199 ms the test expects a new pool at index 24, one that can play again.
		idle(199);
		assertNotSame(played, activity.pool[24]);
		tap(R.id.btn3);
		assertTrue(shadowOf(activity.pool[24]).wasResourcePlayed(R.raw.hit));
	}

	@Test
	public void aCellTakesThePadsSoundAndUndoEmptiesIt() {
		tap(R.id.btn_12);
		// Selecting a second cell moves the selection: the first cell shows node1 again and the
		// new one node22.
		tap(R.id.btn_05);
		assertEquals(-1, activity.data[11]);
		assertEquals(R.drawable.node1, image(R.id.btn_12));
		assertEquals(R.drawable.node22, image(R.id.btn_05));
		tap(R.id.btn_set3);
		tap(R.id.btn8);
		// Set 3 starts at 44 and btn8 is its eighth pad, so the cell takes 44 + 7 = 51.
		assertEquals(51, activity.data1[4]);
		assertEquals(R.drawable.node11, image(R.id.btn_05));

		tap(R.id.btn_undo);
		assertEquals(-1, activity.data1[4]);
		assertEquals(R.drawable.node1, image(R.id.btn_05));
	}

	@Test
	public void playPlaysEachStepAtItsTime() {
		// One press sets 128bpm, as HelpAndTempoTest shows; the step's sound is then expected
		// exactly 600 ms after play.
		activity.mBtnBpm.performClick();
		tap(R.id.btn_0004);
		tap(R.id.btn5);
		tap(R.id.btn_play);
		idle(599);
		SoundPool pool = activity.pool[4];
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.snd5));
		idle(1);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd5));
	}

	@Test
	public void loopRepeatsEverySixteenIntervalsUntilStop() {
		tap(R.id.btn_stop);
		assertEquals("loop mode activated yet", ShadowToast.getTextOfLatestToast());
		tap(R.id.btn_1);
		tap(R.id.btn2);
		tap(R.id.btn_loop);
		assertEquals("active loop mode, press play again", ShadowToast.getTextOfLatestToast());
		tap(R.id.btn_loop);
		assertEquals("already loop mode", ShadowToast.getTextOfLatestToast());
		tap(R.id.btn_play);
		// With no BPM press the loop is expected to restart after sixteen intervals of 200 ms, at
		// 3200 ms; reading pool[1] this late gives the current pool.
		idle(3199);
		SoundPool pool = activity.pool[1];
		idle(1);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd2));

		tap(R.id.btn_stop);
		assertEquals("loop mode canceled", ShadowToast.getTextOfLatestToast());
		// 3400 ms lets a pass already begun run out; the next 3200 ms, a whole loop, must then
		// play nothing.
		idle(3400);
		pool = activity.pool[1];
		idle(3200);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.snd2));
	}

	@Test
	public void aSelectedCellPlaysAndSavesAsItsSound() {
		tap(R.id.btn_1);
		tap(R.id.btn1);
		// Gives the pad's pool time to be swapped, so the pool checked after play has not played
		// yet.
		idle(200);
		tap(R.id.btn_1);
		SoundPool pool = activity.pool[0];
		tap(R.id.btn_play);
		idle(0);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd1));

		tap(R.id.btn_1);
		tap(R.id.btn_2);
		dialog(R.id.btn_save, "beat", "selected");
		SharedPreferences prefs = activity.getSharedPreferences("SaveSound", 0);
		// Keys join slot, "xx", row and cell: slot 1, row 1, cell 0 holds 0 and the empty cell 1
		// holds -1, while the default 5 would mean no key was written.
		assertEquals(0, prefs.getInt("1xx10", 5));
		assertEquals(-1, prefs.getInt("1xx11", 5));
	}

	@Test
	public void clearStopsTheSoundsAndEmptiesTheGrid() {
		tap(R.id.btn_016);
		tap(R.id.btn9);
		SoundPool pool = activity.pool[8];
		tap(R.id.btn_clear);
		assertEquals("clear", ShadowToast.getTextOfLatestToast());
		// Clear must also swap pool[8] for a new one, not just empty the cell.
		assertNotSame(pool, activity.pool[8]);
		assertEquals(-1, activity.data1[15]);
		assertEquals(R.drawable.node1, image(R.id.btn_016));
	}

	@Test
	public void headsetAndSpeakerRebuildThePoolsOnTheirStream() {
		int[] buttons = { R.id.btn_modeEarPhone, R.id.btn_modeSpeaker };
		int[] streams = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING };
		String[] toasts = { "headset mode", "speaker mode" };
		for (int i = 0; i < 2; i++) {
			SoundPool[] before = activity.pool.clone();
			tap(buttons[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			for (int n = 0; n < 88; n++) {
				assertNotSame(before[n], activity.pool[n]);
				// Read by reflection from the framework SoundPool's private field; the headset
				// must use STREAM_MUSIC and the speaker STREAM_RING.
				AudioAttributes attributes = ReflectionHelpers.getField(activity.pool[n], "mAttributes");
				assertEquals(streams[i], attributes.getVolumeControlStream());
			}
		}
	}

	@Test
	public void saveKeepsTheGridInTheNextSlotAndLoadRestoresIt() {
		SharedPreferences prefs = activity.getSharedPreferences("SaveSound", 0);
		// With saveCount at 2 the save goes to slot 3, and the count becomes 3.
		prefs.edit().putInt("saveCount", 2).commit();
		tap(R.id.btn_00016);
		tap(R.id.btn22);
		dialog(R.id.btn_save, "beat", "my song");
		assertEquals(3, prefs.getInt("saveCount", 0));
		// Slot 3, row 4, cell 15 holds 21, the index of pad btn22 in set 1.
		assertEquals(21, prefs.getInt("3xx415", 0));
		assertEquals("beat", prefs.getString("3xxTitle", null));
		assertEquals("my song", prefs.getString("3xxContent", null));

		tap(R.id.btn_clear);
		AlertDialog load = dialog(R.id.btn_load, "3");
		// One line per slot from 0 to saveCount, as number|title|content, blank for slots never
		// written.
		assertEquals("0||\n1||\n2||\n3|beat|my song\n",
				((EditText) load.findViewById(R.id.edt_list)).getText().toString());
		assertEquals(21, activity.data3[15]);
		assertEquals(R.drawable.node11, image(R.id.btn_00016));
	}

	@Test
	public void blankFieldsSaveAndLoadNothing() {
		dialog(R.id.btn_save, "", "text");
		assertEquals("check textfield is blank!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.getSharedPreferences("SaveSound", 0).getInt("saveCount", 0));

		tap(R.id.btn_1);
		tap(R.id.btn1);
		dialog(R.id.btn_load, " ");
		assertEquals("is number into range(0 to N)?", ShadowToast.getTextOfLatestToast());
		// The cell keeps sound 0: a blank number loads nothing and does not clear the grid.
		assertEquals(0, activity.data[0]);
	}

	@Test
	public void quitFinishesAndPauseCutsTheLoop() {
		tap(R.id.btn_loop);
		SoundPool pool = activity.pool[0];
		// Pausing must end loop mode and replace the pools.
		controller.pause();
		assertFalse(activity.modeLoop);
		assertNotSame(pool, activity.pool[0]);
		tap(R.id.btn_quit);
		assertTrue(activity.isFinishing());
		controller.stop().destroy();
	}
}
