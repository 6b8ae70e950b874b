/*
 * Fetches the files of books from LocalBooks on top of BookFilesDownloadWorker. startDownloading
 * queues one book's missing files under the lock on iFiles2Download and wakes the worker. The
 * worker then asks initWorkerFor for an HTTP download into the cache directory and calls
 * onDownloadDone for each finished file, which moves the file into the book folder and logs the
 * install once the book is whole. All progress signals go out as SIGNAL_CHANGED, which
 * MainActivity's handler turns into a row refresh.
 */
package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Downloads the files of the books in LocalBooks into their folders. Every signal posts the entry or file it is
 * about to the callback, so the list can redraw that row.
 */
public class LocalBooksDownloadWorker extends BookFilesDownloadWorker {

	/**
	 * SIGNAL_FINISHED goes to the base class as its finish signal; SIGNAL_CHANGED marks every row
	 * update.
	 */
	public static final int SIGNAL_FINISHED = 1, SIGNAL_CHANGED = 2;

	public LocalBooksDownloadWorker(MHSystem.MHHandler aCallback) {
		super(aCallback, SIGNAL_FINISHED);
	}

	/**
	 * Queues the book's files that are not on the device yet. False when none is missing or the book is queued.
	 */
	@Override
	public boolean startDownloading(MHMetadata.BookListEntry aBookEntry) {
		LocalBooks.BookListEntry book = (LocalBooks.BookListEntry)aBookEntry;
		Vector<MHMetadata.MHFileDownloadInfo> files = book.files();
		// Walks backwards so removeElementAt does not shift entries still to be visited.
		for (int k = files.size() - 1; k >= 0; k--) {
			if (book.localFile(files.get(k)).exists()) files.removeElementAt(k);
		}
		synchronized (iFiles2Download) {
			// The emptiness check, the duplicate check and the add share the lock the worker reads
			// the queue under, so a book cannot be queued twice.
			if (files.isEmpty() || bookDownloadingIdx(book) != -1) return false;
			FilesDownloadInfo info = new FilesDownloadInfo(book, files);
			// The book's total to fetch; the tests show plist sizes 100 and 50 with 30 already
			// downloaded giving 120.
			info.iSize = size2DownloadForBook(book, files);
			// downloading, and to be started by the next pass
			book.iFlags |= 0x200004;
			iFiles2Download.add(info);
		}
		// Wakes the worker after the lock is released so it can take the new entry at once.
		wakeup();
		return true;
	}

	@Override
	protected MHHttpDownloadWorker initWorkerFor(FilesDownloadInfo aVInfo, MHMetadata.MHFileDownloadInfo fileInfo) {
		// Each file first lands in the cache directory; onDownloadDone moves it, and the tests
		// expect the cache to be empty afterwards.
		return new MHHttpDownloadWorker(fileInfo.url, MHSystem.context().getCacheDir());
	}

	@Override
	protected void onDownloadDone(FilesDownloadInfo aDownloadInfo) {
		LocalBooks.BookListEntry book = (LocalBooks.BookListEntry)aDownloadInfo.bookEntry;
		MHMetadata.MHFileDownloadInfo file = aDownloadInfo.currentlyDownloading;
		File dst = book.localFile(file);
		// The book folder is created only when its first file finishes, so cancelled or failed
		// books leave no folder.
		dst.getParentFile().mkdirs();
		// Moves the cached file into the book folder under the last segment of its URL.
		new File(file.downloadWorker.dstFile()).renameTo(dst);
		// the head of the list is the file just fetched: the book is installed once all its files are here
		if (aDownloadInfo.files2Download.size() == 1) {
			// Re-reading the plist refreshes fileSize. existsLocally then counts every file, so
			// the install is logged only when all of them are present, not once per pass.
			book.setFromPList();
			if (book.existsLocally()) MHEventLog.logFr(new MHEventLog.MHBookInstallFrEvent(book.bookID()));
		}
	}

	@Override
	protected void allFilesDownloadedSignal(Object aData) {
		signal(SIGNAL_CHANGED, aData);
	}

	@Override
	protected void startQueuingSignal(Object aData) {
		signal(SIGNAL_CHANGED, aData);
	}

	@Override
	protected void startDownloadSignal(Object aInfo) {
		signal(SIGNAL_CHANGED, aInfo);
	}

	@Override
	protected void progressDownloadSignal(Object aInfo) {
		signal(SIGNAL_CHANGED, aInfo);
	}

	@Override
	protected void finishedDownloadSignal(Object aInfo) {
		signal(SIGNAL_CHANGED, aInfo);
	}
}
