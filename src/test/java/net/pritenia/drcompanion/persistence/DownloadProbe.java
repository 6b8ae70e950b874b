/*
 * Lives in the worker's package so a test can reach BookFilesDownloadWorker's package-private
 * queue and observer classes and push one progress report by hand.
 */
package net.pritenia.drcompanion.persistence;

import net.pritenia.adaptation.elements.MHMetadata;

/** Gives DownloadTest the worker's package-private progress path: a report for the first queued book's current file. */
public class DownloadProbe {

	public static MHMetadata.MHFileDownloadInfo report(BookFilesDownloadWorker aTask, long aLength, long aDone) {
		BookFilesDownloadWorker.FilesDownloadInfo info = aTask.iFiles2Download.get(0);
		// If no file is current yet, the first file of the first queued book becomes current. This
		// changes the worker's own state so the report has a target.
		if (info.currentlyDownloading == null) info.currentlyDownloading = info.files2Download.get(0);
		aTask.new FileDownloadObserver(info, aTask).dwnlReportProgress(aLength, aDone, 0);
		return info.currentlyDownloading;
	}
}
