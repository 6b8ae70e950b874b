/*
 * Steps the app's Robolectric tests share. launch and library drive MainActivity through its
 * licence and login steps. writeBook creates plists that LocalBooks can read. shutDown ends the
 * static download task and event log between tests. waitFor polls conditions set by background
 * threads while draining the main looper, so handler messages from those threads get delivered.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.LocalBooks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the app's tests: start behind the licence, book files, waiting for other threads. */
public class AppTestSupport {

	/** Starts the launcher; its licence check has been refused and answered with a dialog. */
	public static ActivityController<MainActivity> launch() {
		// setup runs the activity through create, start and resume; idling the main looper then
		// runs work that was posted to it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Starts the launcher and goes on behind the licence with the login done: the library shows. */
	public static MainActivity library() {
		ActivityController<MainActivity> controller = launch();
		// Records a login at the current time before the callback, so the launcher shows the
		// library instead of starting LoginActivity.
		MHSystem.settings().edit().putLong("last_login", System.currentTimeMillis()).commit();
		// Answers the licence check as a success would.
		controller.get().validationHelperFinishedWithError(null);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Ends what the app keeps in static state: the download task and the event log. */
	public static void shutDown() {
		MHServiceBinder.MHRunServiceWithCallback task = MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(MainActivity.DOWNLOAD_TASK);
		if (task != null) {
			// Clearing the slot after stopTask makes the next test's startDownload or showLibrary
			// build a fresh worker.
			task.stopTask();
			MHBackgroundService.MHLauncher.serviceBinder().setRunIntf(MainActivity.DOWNLOAD_TASK, null);
		}
		if (MHEventLog.exists()) MHEventLog.stop();
	}

	/** Writes a book's property list; files are "url|size|title" triples. */
	public static void writeBook(String aId, String aName, String... aFiles) throws IOException {
		StringBuilder files = new StringBuilder();
		for (String f : aFiles) {
			// The pipe is escaped because split takes a regex. "url|20|Part one" gives the url,
			// "20" and "Part one", written without XML escaping.
			String[] p = f.split("\\|");
			files.append("<dict><key>url</key><string>").append(p[0]).append("</string><key>size</key><integer>").append(p[1])
					.append("</integer><key>title</key><string>").append(p[2]).append("</string></dict>");
		}
		// booksDir reads the context that MHSystem.init sets.
		MHSystem.init(RuntimeEnvironment.getApplication());
		LocalBooks.booksDir().mkdirs();
		try (FileWriter w = new FileWriter(new File(LocalBooks.booksDir(), aId + ".plist"))) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>name</key><string>" + aName
					+ "</string><key>description</key><string>About " + aName + "</string><key>copyright</key><string>Society</string>"
					+ "<key>files</key><array>" + files + "</array></dict></plist>");
		}
	}

	/** Idles the main thread until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds. Each round idles the looper so posted signals
		// reach the list, and the final assert fails the test if the condition never held.
		for (int k = 0; k < 200 && !aCondition.getAsBoolean(); k++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aCondition.getAsBoolean());
	}
}
