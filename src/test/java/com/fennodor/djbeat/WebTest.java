package com.fennodor.djbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import beatbox.SongServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Save to the web and load from the web, through stubs/server/SongServer on port 80. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	static HttpServer server;
	DjbeatActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SongServer.start(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(DjbeatActivity.class).setup().get();
	}

	void dialog(int button, String... fields) {
		PhoneJobsTest.answer(activity, button, fields);
	}

	String share(int cells, String title, String content) {
		for (int i = 0; i < cells; i++) {
			activity.mBtn_rec2[i].performClick();
			activity.mBtn[i].performClick();
		}
		dialog(R.id.btn_share, title, content);
		return ShadowToast.getTextOfLatestToast();
	}

	String listing() {
		activity.findViewById(R.id.btn_help).performClick();
		return ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_list)).getText().toString();
	}

	@Test
	public void aSharedSongIsListedAndLoadsBackByItsNumber() {
		assertEquals("upload success!", share(11, "비트", "my song"));
		activity.findViewById(R.id.btn_clear).performClick();

		String list = listing();
		assertTrue(list.startsWith("\n0 | "));
		String[] lines = list.split("\n");
		int number = lines.length - 2;
		assertEquals(number + " | [1.4]비트 | my song", lines[lines.length - 1]);
		dialog(R.id.btn_help, String.valueOf(number));
		for (int i = 0; i < 16; i++) {
			assertEquals(i < 11 ? i : -1, activity.data2[i]);
			assertEquals(-1, activity.data[i]);
		}
	}

	@Test
	public void tooFewCellsPostNothingAndABlankNumberLoadsNothing() {
		share(11, "first", "");
		String before = listing();
		activity.findViewById(R.id.btn_clear).performClick();

		assertEquals("10 node more needed!", share(10, "second", "text"));
		assertEquals(before, listing());

		dialog(R.id.btn_help, "");
		assertEquals("is number into range(0 to N)?", ShadowToast.getTextOfLatestToast());
		assertEquals(9, activity.data2[9]);
	}
}
