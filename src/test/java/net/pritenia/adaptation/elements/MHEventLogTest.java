/*
 * Robolectric tests of MHEventLog as the app drives it. Launching and finishing MainActivity write
 * LAUNCH and TERMINATE usage lines and INSTALL and CLOSE fr lines. The fr log reopens after a
 * failed open, and events queued during a write survive a concurrent stop. The user id persists to
 * a uid file, and the event lines are formatted as checked. The class sits in MHEventLog's package
 * to reach iUserId, the worker fields and done. MHEventLog keeps static state, so tearDown stops
 * it and clears the user id between tests.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppTestSupport;
import net.pritenia.drcompanion.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MHEventLogTest {

	/**
	 * Matches the timestamp column: four digits, then five two-digit groups, all joined by colons.
	 */
	static final String TIME = "\\d{4}:\\d\\d:\\d\\d:\\d\\d:\\d\\d:\\d\\d";

	@After
	public void tearDown() {
		AppTestSupport.shutDown();
		MHEventLog.iUserId = null;
	}

	static void close(ActivityController<MainActivity> aController) {
		// finish comes before destroy so MainActivity.onDestroy sees isFinishing and stops the
		// log, which writes the closing lines.
		aController.get().finish();
		aController.pause().stop().destroy();
	}

	/** The file's lines, none while it cannot be read. */
	static List<String> lines(String aName) {
		try {
			// A missing file reads as no lines, so waitFor can poll for a file that is not written
			// yet.
			return Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/" + aName).toPath());
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	@Test
	public void launchAndCloseWriteBothLogs() throws Exception {
		ActivityController<MainActivity> launcher = AppTestSupport.launch();
		MHEventLog.logFr(new MHEventLog.MHBookInstallFrEvent("com.pritenia.books.airway"));
		close(launcher);

		// Stopping the log clears it, so the next launch builds a new one.
		assertFalse(MHEventLog.exists());
		String uid = MHSystem.deviceUUID();
		List<String> usage = lines("usage.log");
		// One LAUNCH from onCreate and one TERMINATE from stop. The fr lines repeat the id in both
		// id columns.
		assertEquals(2, usage.size());
		assertTrue(usage.get(0), usage.get(0).matches("USAGE," + uid + "," + TIME + ",LAUNCH"));
		assertTrue(usage.get(1), usage.get(1).matches("USAGE," + uid + "," + TIME + ",TERMINATE"));
		List<String> fr = lines("fr.log");
		assertEquals(2, fr.size());
		assertTrue(fr.get(0), fr.get(0).matches("INSTALL," + uid + "," + TIME + "," + uid + ",Android,com.pritenia.books.airway"));
		assertTrue(fr.get(1), fr.get(1).matches("CLOSE," + uid + "," + TIME + "," + uid + ",Android"));
	}

	@Test
	public void financialLogReopensAfterAFailedOpen() throws Exception {
		File fr = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/fr.log");
		// A directory at fr.log's path keeps the writer from opening it during launch; deleting it
		// lets the next write open the file.
		assertTrue(fr.mkdirs()); // a folder in its place: the stream cannot be opened at launch
		ActivityController<MainActivity> launcher = AppTestSupport.launch();
		assertTrue(fr.delete());
		MHEventLog.logFr(new MHEventLog.MHBookInstallFrEvent("com.pritenia.books.airway"));
		AppTestSupport.waitFor(() -> lines("fr.log").size() == 1);
		close(launcher);
		// Index 1 exists only if CLOSE was appended after the INSTALL written once the file could
		// be opened.
		assertTrue(lines("fr.log").get(1).startsWith("CLOSE,"));
	}

	@Test
	public void eventsQueuedWhileAWorkerWritesAreWrittenToo() throws Exception {
		MHSystem.init(RuntimeEnvironment.getApplication());
		// stop runs on its own thread so it can be started from inside a worker's done hook.
		Thread closer = new Thread(MHEventLog::stop);
		new MHEventLog(new File(RuntimeEnvironment.getApplication().getFilesDir(), "log").getPath() + File.separator, null) {
			boolean iFirstFr = true, iFirstUsage = true;
			{
				startUsageWorker();
				startFrWorker();
			}

			@Override
			protected void done(MHWorker aWorker) {
				if (aWorker == iMHFrWorker && iFirstFr) {
					iFirstFr = false;
					logFr(new MHBookInstallFrEvent("two"));
				} else if (aWorker == iMHWorker && iFirstUsage) {
					iFirstUsage = false;
					closer.start(); // it queues the closing events and waits in cancel()
					while (closer.isAlive() && closer.getState() != Thread.State.WAITING) Thread.yield();
				}
			}
		};
		MHEventLog.logFr(new MHEventLog.MHBookInstallFrEvent("one"));
		AppTestSupport.waitFor(() -> lines("fr.log").size() == 2);
		// These two LAUNCH lines and the closer's TERMINATE make the three usage lines counted
		// below.
		MHEventLog.log(new MHEventLog.MHLaunchEvent());
		MHEventLog.log(new MHEventLog.MHLaunchEvent());
		AppTestSupport.waitFor(() -> !MHEventLog.exists()); // the closer has stopped both workers
		List<String> usage = lines("usage.log");
		assertEquals(3, usage.size());
		assertTrue(usage.get(2), usage.get(2).endsWith(",TERMINATE"));
		List<String> fr = lines("fr.log");
		// "one" and "two", then CLOSE last.
		assertEquals(3, fr.size());
		assertTrue(fr.get(1), fr.get(1).endsWith(",two"));
		assertTrue(fr.get(2), fr.get(2).startsWith("CLOSE,"));
	}

	@Test
	public void storedUserIdIsUsedByTheNextLog() throws Exception {
		ActivityController<MainActivity> launcher = AppTestSupport.launch();
		// Set while the log runs; closing writes the id to the uid file, and the next launch reads
		// it back.
		MHEventLog.setUserId("member@society.example");
		close(launcher);
		assertEquals("member@society.example", lines("uid").get(0));

		close(AppTestSupport.launch());
		List<String> usage = lines("usage.log");
		assertTrue(usage.get(2), usage.get(2).startsWith("USAGE,member@society.example,"));
	}

	@Test
	public void userIdIsReportedOnlyWithAnAt() {
		MHEventLog.setUserId("device-1234");
		// An id without an '@', and null, are both reported as the empty string.
		assertEquals("", MHEventLog.userId());
		MHEventLog.setUserId(null);
		assertEquals("", MHEventLog.userId());
		MHEventLog.setUserId("a@b.example");
		assertEquals("a@b.example", MHEventLog.userId());
	}

	@Test
	public void accessLinesEscapeCommasAndSplitFlags() {
		MHEventLog.iUserId = "u@x";
		String page = new MHEventLog.MHPageAccessEvent("book", "ch1,p2", MHEventLog.MHPageAccessEvent.BOOKMARKED | MHEventLog.MHPageAccessEvent.HAS_NOTES).toString();
		// The comma inside the page becomes ';', and the two flags fill separate 1 and 2 columns.
		// The empty third argument of the search event becomes 0,0,N/A.
		assertTrue(page, page.matches("USAGE,u@x," + TIME + ",ACCESS,book,ch1;p2,1,2"));
		String search = new MHEventLog.MHSearchAccessEvent("book", "res", "").toString();
		assertTrue(search, search.matches("USAGE,u@x," + TIME + ",SEARCH,book,res,0,0,N/A"));
		// This fr access event for another book formats to null.
		assertNull(new MHEventLog.MHBookAccessFrEvent("other.book").toString());
	}
}
