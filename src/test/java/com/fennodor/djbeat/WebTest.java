/*
 * Runs sharing and web loading against a local SongServer that lives for the whole class, so songs
 * shared by earlier tests stay on its list. The activity does network work on a worker thread and
 * posts the outcome to the UI thread. The tests hold the activity's monitor to keep that worker
 * back, check that the UI thread has already returned, then wait for the worker and run what it
 * posted.
 */
package com.fennodor.djbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Save to the web and load from the web, through stubs/server/beatbox/SongServer on port 80. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	static HttpServer server;
	DjbeatActivity activity;
	AlertDialog webLoad;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 80 on the loopback address, where the activity is expected to reach it.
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

	/** The network runs on a worker thread: waits until it hands its answer to the UI thread. */
	static void awaitWorker() throws InterruptedException {
		// Polls every 10 ms, for about 5 s at most, until the main looper has a task queued; on
		// timeout it goes on and idles whatever is there.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	String share(int cells, String title, String content) {
		for (int i = 0; i < cells; i++) {
			// Selects cell i of row 3 and gives it pad i, so cell i holds sound i in set 1.
			activity.mBtn_rec2[i].performClick();
			activity.mBtn[i].performClick();
		}
		PhoneJobsTest.answer(activity, R.id.btn_share, title, content);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Shares a song: the outcome is told once the worker is done. The worker waits for the
	 * activity's lock, held here, so the UI thread is seen to go on before the upload.
	 */
	String upload(int cells, String title, String content) throws InterruptedException {
		synchronized (activity) {
			// No toast yet: the worker is blocked on the lock, so nothing has reported.
			assertNull(share(cells, title, content));
		}
		awaitWorker();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the web load dialog: the list shows once the worker has fetched it. */
	String listing() throws InterruptedException {
		EditText list;
		synchronized (activity) {
			activity.findViewById(R.id.btn_help).performClick();
			webLoad = ShadowAlertDialog.getLatestAlertDialog();
			list = (EditText) webLoad.findViewById(R.id.edt_list);
			// The list is still empty while the worker waits for the lock.
			assertEquals("", list.getText().toString());
		}
		awaitWorker();
		return list.getText().toString();
	}

	void loadNumber(String number) {
		((EditText) webLoad.findViewById(R.id.edt_num)).setText(number);
		webLoad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aSharedSongIsListedAndLoadsBackByItsNumber() throws Exception {
		assertEquals("upload success!", upload(11, "비트", "my song"));
		activity.findViewById(R.id.btn_clear).performClick();

		String list = listing();
		assertTrue(list.startsWith("\n0 | "));
		// The list begins with a newline, so lines[0] is empty and the last entry's number is
		// lines.length - 2: entries 0 to 2 split into four lines, giving 2.
		String[] lines = list.split("\n");
		int number = lines.length - 2;
		assertEquals(number + " | [1.4]비트 | my song", lines[lines.length - 1]);
		loadNumber(String.valueOf(number));
		for (int i = 0; i < 16; i++) {
			assertEquals(i < 11 ? i : -1, activity.data2[i]);
			assertEquals(-1, activity.data[i]);
		}
	}

	@Test
	public void tooFewCellsPostNothingAndABlankNumberLoadsNothing() throws Exception {
		upload(11, "first", "text");
		String before = listing();
		activity.findViewById(R.id.btn_clear).performClick();

		// Ten cells are refused on the UI thread at once, so share() sees the toast without
		// waiting.
		assertEquals("10 node more needed!", share(10, "second", "text"));
		assertEquals(before, listing());

		loadNumber("");
		assertEquals("is number into range(0 to N)?", ShadowToast.getTextOfLatestToast());
		// Cell 9 still holds the sound share() gave it, so the blank number loaded nothing.
		assertEquals(9, activity.data2[9]);
	}

	@Test
	public void withTheServerDownTheUploadFailsAndTheListIsEmpty() throws Exception {
		server.stop(0);
		try {
			assertEquals("upload failed!", upload(11, "lost", "text"));
			assertEquals("", listing());
			loadNumber("0");
			assertEquals(-1, activity.data2[0]);
		} finally {
			// Restarted even when an assertion fails, since the later tests share the static
			// server.
			server = SongServer.start(80);
		}
	}
}
