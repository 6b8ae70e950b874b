/*
 * End-to-end Robolectric tests of book downloads against a local HttpServer. Each test writes
 * plists, opens the library, presses quick-action menu entries and runs the MHBackgroundService
 * the press starts. It then watches the list rows (accessory icon, description text, progress bar)
 * and the files on disk. The request path steers the server: /missing/ fails once, and /held/
 * stalls halfway until the test opens iHold. tearDown opens the latch, stops the task and log, and
 * joins threads named MHTask so no worker outlives its test.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenia.eca3x1.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.BookFilesDownloadWorker;
import net.pritenia.drcompanion.persistence.DownloadProbe;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.LocalBooksDownloadWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Every served file is BODY bytes (20 Kb); DONE is the accessory icon of a whole book.
	 */
	static final int BODY = 20480, DONE = R.drawable.downloaded_ic;
	HttpServer iServer;
	ExecutorService iPool = Executors.newCachedThreadPool();
	/**
	 * A one-shot latch: once opened, every held download and any later one is sent in full.
	 */
	CountDownLatch iHold = new CountDownLatch(1);
	/**
	 * Server pool threads append while tests read, hence the copy-on-write list.
	 */
	List<String> iHits = new CopyOnWriteArrayList<String>();
	ServiceController<MHBackgroundService> iService;

	@Before
	public void serve() throws IOException {
		MHSystem.init(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, which url() reads back.
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/", this::answer);
		// A cached pool keeps a stalled /held/ exchange from blocking other requests.
		iServer.setExecutor(iPool);
		iServer.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The latch opens first so held handlers finish before the server and pool are stopped.
		iHold.countDown();
		AppTestSupport.shutDown();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("MHTask")) t.join(5000);
		}
		iServer.stop(0);
		iPool.shutdownNow();
	}

	/** /missing/.. answers 404 the first time; /held/.. sends half its body and the rest once iHold opens; others all at once. */
	void answer(HttpExchange aEx) throws IOException {
		String path = aEx.getRequestURI().getPath();
		iHits.add(path);
		// The path is recorded before the count, so a frequency of 1 means this is the first
		// request for it.
		if (path.startsWith("/missing/") && Collections.frequency(iHits, path) == 1) {
			aEx.sendResponseHeaders(404, -1);
			aEx.close();
			return;
		}
		aEx.sendResponseHeaders(200, BODY);
		try (OutputStream out = aEx.getResponseBody()) {
			int sent = path.startsWith("/held/") ? BODY / 2 : BODY;
			out.write(new byte[sent]);
			out.flush();
			// If the latch stays closed for ten seconds, the rest of the body is never sent.
			if (sent < BODY && iHold.await(10, TimeUnit.SECONDS)) out.write(new byte[BODY - sent]);
		} catch (InterruptedException | IOException e) {
			// the client went away
		}
	}

	String url(String aPath) {
		return "http://127.0.0.1:" + iServer.getAddress().getPort() + aPath;
	}

	/** Long-presses row aPos, taps aItem in the quick-action popup and runs the service it starts. */
	void menu(MainActivity aMain, int aPos, String aItem) {
		ListView list = (ListView)aMain.findViewById(R.id.list_books);
		// The long-press must be consumed for the quick-action popup to open.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(aPos), aPos, aPos));
		ViewGroup items = (ViewGroup)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		boolean found = false;
		for (int k = 0; k < items.getChildCount(); k++) {
			// Every entry with the text is clicked; found reflects the last matching click.
			if (aItem.equals(((TextView)items.getChildAt(k)).getText().toString())) found = items.getChildAt(k).performClick();
		}
		assertTrue(aItem, found);
		runService();
	}

	/** Delivers the recorded start requests as the system would: a new service once the last stopped itself. */
	void runService() {
		Intent start;
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Mirrors the system: a service that stopped itself is replaced by a new instance,
			// while a running one receives the next start.
			if (iService == null || shadowOf(iService.get()).isStoppedBySelf()) {
				iService = Robolectric.buildService(MHBackgroundService.class, start).create();
			}
			iService.withIntent(start).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(MainActivity aMain, int aPos) {
		return ((ListView)aMain.findViewById(R.id.list_books)).getChildAt(aPos);
	}

	static int accessory(MainActivity aMain, int aPos) {
		Drawable d = ((ImageView)row(aMain, aPos).findViewById(R.id.accessory_col)).getDrawable();
		// 0 stands for a row with no accessory icon.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	static String description(MainActivity aMain, int aPos) {
		return String.valueOf(((TextView)row(aMain, aPos).findViewById(R.id.description_col)).getText());
	}

	static boolean progressShown(MainActivity aMain, int aPos) {
		return row(aMain, aPos).findViewById(R.id.progress_ntf).getVisibility() == View.VISIBLE;
	}

	static MHMetadata.BookListEntry book(MainActivity aMain, int aPos) {
		return (MHMetadata.BookListEntry)aMain.iBinder.bookList().get(aPos);
	}

	static MHServiceBinder.MHRunServiceWithCallback task() {
		return MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(MainActivity.DOWNLOAD_TASK);
	}

	@Test
	public void downloadFetchesBothFilesWithProgressInTheRow() throws Exception {
		AppTestSupport.writeBook("anatomy", "Anatomy", url("/held/a1.pdf") + "|20|Part one", url("/now/a2.pdf") + "|20|Part two");
		MainActivity main = AppTestSupport.library();
		// Before any download, the row shows no icon.
		assertEquals(0, accessory(main, 0));

		menu(main, 0, "Download");
		// While fetching, the row shows the current file's title; the first file is held, so it
		// stays at "Part one".
		AppTestSupport.waitFor(() -> "Part one".equals(description(main, 0)));
		assertTrue(progressShown(main, 0));
		// download_ic marks a book in progress.
		assertEquals(R.drawable.download_ic, accessory(main, 0));

		iHold.countDown();
		AppTestSupport.waitFor(() -> accessory(main, 0) == DONE);
		// Once whole, the row shows the plist's description again.
		assertEquals("About Anatomy", description(main, 0));
		assertEquals(BODY, new File(LocalBooks.booksDir(), "anatomy/a1.pdf").length());
		assertEquals(BODY, new File(LocalBooks.booksDir(), "anatomy/a2.pdf").length());
	}

	@Test
	@Config(qualifiers = "h800dp") // all five rows on screen
	public void threeAtATimeAndCancelRemovesQueuedOrFetchingBook() throws Exception {
		for (int k = 1; k <= 5; k++) AppTestSupport.writeBook("b" + k, "Book " + k, url("/held/b" + k + ".pdf") + "|20|File " + k);
		MainActivity main = AppTestSupport.library();
		// All five books queue into the single worker.
		for (int k = 0; k < 5; k++) menu(main, k, "Download");
		// three are fetched, the 4th and 5th are queued (0x200) and wait
		AppTestSupport.waitFor(() -> iHits.size() == 3 && IntStream.range(0, 5).allMatch(k -> progressShown(main, k))
				&& (book(main, 3).iFlags & book(main, 4).iFlags & 0x200) != 0);

		// A queued book is dropped from the queue without a request being made.
		menu(main, 4, "Cancel download"); // queued
		AppTestSupport.waitFor(() -> !progressShown(main, 4));
		menu(main, 0, "Cancel download"); // fetching from a stalled server: the 4th takes its place
		// Cancelling a fetching book frees its place, and b4 is requested.
		AppTestSupport.waitFor(() -> !progressShown(main, 0) && iHits.contains("/held/b4.pdf"));
		// b4 has left the queued state now that it is fetching.
		assertEquals(0, book(main, 3).iFlags & 0x200);
		assertEquals(0, accessory(main, 0));

		iHold.countDown();
		AppTestSupport.waitFor(() -> IntStream.rangeClosed(1, 3).allMatch(k -> accessory(main, k) == DONE));
		// Only b1 to b4 were requested; b5 was cancelled before its turn.
		assertEquals(4, iHits.size());
		// Cancelled books leave no folder behind.
		assertFalse(new File(LocalBooks.booksDir(), "b1").exists());
		assertFalse(new File(LocalBooks.booksDir(), "b5").exists());
		assertEquals(0, accessory(main, 4));
		// Partial downloads are removed and finished ones moved, so nothing stays in the cache.
		assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list().length);
	}

	static long installs() throws IOException {
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/fr.log");
		// Counts INSTALL lines, one per book that became whole.
		return Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("INSTALL,")).count();
	}

	@Test
	public void fileNotFoundStopsTheBookWithItsMessageAndInstallIsLoggedOnceItIsWhole() throws Exception {
		AppTestSupport.writeBook("gone", "Gone", url("/missing/g1.pdf") + "|20|Lost part", url("/now/g2.pdf") + "|20|Part two");
		MainActivity main = AppTestSupport.library();
		menu(main, 0, "Download");
		// Waits for both the toast and the hidden progress bar, so the book has stopped, not just
		// failed one file.
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !progressShown(main, 0));
		// The message is the HTTP status followed by the URL.
		assertEquals("404 Not Found: " + url("/missing/g1.pdf"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, accessory(main, 0));
		// g2 was never requested: the book stops at its first failing file.
		assertEquals(Collections.singletonList("/missing/g1.pdf"), iHits);
		// Nothing was moved, so the book folder was never created.
		assertFalse(new File(LocalBooks.booksDir(), "gone").exists());
		assertEquals(0, installs());

		// The server now answers the second request for the missing path.
		menu(main, 0, "Download"); // the missing file is served now
		AppTestSupport.waitFor(() -> accessory(main, 0) == DONE);
		// Stopping the log writes the queued fr events before the file is read.
		MHEventLog.stop(); // writes what is queued
		// Two files were fetched but one INSTALL was logged, because it is written only when the
		// book is whole.
		assertEquals(1, installs());
	}

	@Test
	public void queueSavedByStopTaskResumesAtNextStart() throws Exception {
		AppTestSupport.writeBook("atlas", "Atlas", url("/held/t1.pdf") + "|20|Plate one", url("/now/t2.pdf") + "|20|Plate two");
		MainActivity first = AppTestSupport.library();
		menu(first, 0, "Download");
		AppTestSupport.waitFor(() -> "Plate one".equals(description(first, 0)));
		// Stopped while the first file is still held.
		task().stopTask();
		// The empty slot shows that the worker's thread has ended after saving its queue.
		AppTestSupport.waitFor(() -> task() == null); // its thread saved the queue and ended
		// The held file was never moved into the book folder.
		assertFalse(new File(LocalBooks.booksDir(), "atlas/t1.pdf").exists());

		iHold.countDown();
		// The next library finds no task and resumes the saved queue; runService delivers the
		// service start this records.
		MainActivity next = AppTestSupport.library();
		runService();
		AppTestSupport.waitFor(() -> accessory(next, 0) == DONE);
		assertEquals(BODY, new File(LocalBooks.booksDir(), "atlas/t1.pdf").length());
		assertEquals(BODY, new File(LocalBooks.booksDir(), "atlas/t2.pdf").length());
	}

	@Test
	public void sizesAreKeptInKbRoundedUp() throws Exception {
		AppTestSupport.writeBook("sized", "Sized", url("/now/s1.pdf") + "|100|One", url("/now/s2.pdf") + "|50|Two");
		LocalBooks.BookListEntry book = new LocalBooks.BookListEntry("sized");
		assertTrue(book.setFromPList());
		Vector<MHMetadata.MHFileDownloadInfo> files = book.files();
		// Per the asserts, null files give -1, an empty list gives 0, and 100 + 50 less the 30
		// downloaded gives 120.
		assertEquals(-1, BookFilesDownloadWorker.size2DownloadForBook(book, null));
		assertEquals(0, BookFilesDownloadWorker.size2DownloadForBook(book, new Vector<MHMetadata.MHFileDownloadInfo>()));
		files.get(0).downloadedSize = 30;
		assertEquals(120, BookFilesDownloadWorker.size2DownloadForBook(book, files));

		// The worker is never started; DownloadProbe feeds it reports directly.
		LocalBooksDownloadWorker worker = new LocalBooksDownloadWorker(null);
		assertTrue(worker.startDownloading(book));
		// the server's 204800 bytes are 201 Kb, not the 100 of the list: the book grows by 101 to 251
		MHMetadata.MHFileDownloadInfo file = DownloadProbe.report(worker, 204800, 0);
		assertEquals(251, file.downloadSize);
		assertEquals(1, file.downloadedSize);
		// After the first report, the book's 8 flag is set.
		assertEquals(8, book.iFlags & 8);
		// A second report with the same server total leaves the book at 251 and only raises the
		// downloaded count to 2.
		DownloadProbe.report(worker, 204800, 1024);
		assertEquals(251, file.downloadSize);
		assertEquals(2, file.downloadedSize);
	}
}
