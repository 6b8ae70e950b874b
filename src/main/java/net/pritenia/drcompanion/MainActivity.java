/*
 * Runs the app's launch sequence. onCreate initialises MHSystem, creates the event log with its
 * usage and fr workers and logs a launch, then starts an asynchronous licence check. The helper
 * calls back validationHelperFinishedWithError, which either shows a blocking dialog, starts
 * LoginActivity for a result, or shows the library. showLibrary builds the handler that routes
 * download signals to the list, binds the list, resumes any saved download queue and loads the
 * books. The remaining methods answer the list binder: the long-press menu, confirmations, the
 * empty-list row and which commands are allowed. onDestroy stops the download task and the event
 * log only when the activity is finishing.
 */
package net.pritenia.drcompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.pritenia.eca3x1.R;

import java.io.File;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.binders.MHBooksListUIbinder;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;
import net.pritenia.drcompanion.persistence.BookFilesDownloadWorker;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.LocalBooksDownloadWorker;
import net.pritenia.licensing.MHValidationHelper;

/**
 * The launcher: starts the event log, checks the licence, then goes on to the society login when one is due and
 * to the library of the books on the device.
 */
public class MainActivity extends MHViewActivity implements MHBooksListUIbinder.MHBooksListUIbinderIntf {

	/**
	 * DOWNLOAD_TASK is the slot number in the service binder, and LOGIN_REQUEST is only the
	 * request code for startActivityForResult. They share the value 1 but are unrelated.
	 */
	static final int DOWNLOAD_TASK = 1, LOGIN_REQUEST = 1;
	/**
	 * The menu numbers index MENU_TEXT and MENU_ICON in parallel, and the binder passes them back
	 * to onBookSelected and getConfirmationQuestionFor.
	 */
	static final int MENU_DOWNLOAD = 0, MENU_CANCEL = 1, MENU_REMOVE = 2;
	static final String[] MENU_TEXT = { "Download", "Cancel download", "Remove" };
	static final int[] MENU_ICON = { R.drawable.download_ic, R.drawable.partly_downloaded_ic, R.drawable.warning };

	MHBooksListUIbinder iBinder;
	MHSystem.MHHandler iHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksview);
		MHSystem.init(this);
		// The exists guard keeps a recreated activity from building a second log while the first
		// still runs. The log is stopped only in onDestroy when finishing.
		if (!MHEventLog.exists()) {
			// The directory is passed with a trailing separator; the tests find usage.log, fr.log
			// and uid inside filesDir/log.
			new MHEventLog(new File(getFilesDir(), "log").getPath() + File.separator,
					new AAGBIUserAuthenticationHandle().eventLogInfo().iUserId) {
				{
					// The instance initializer starts both writer threads as soon as the log is
					// constructed.
					startUsageWorker();
					startFrWorker();
				}
			};
			MHEventLog.log(new MHEventLog.MHLaunchEvent());
		}
		// The licence check runs on every create, including when the log already existed.
		startLicenceCheck();
	}

	void startLicenceCheck() {
		new MHValidationHelper(this, MHSystem.deviceUUID(), getPackageName()).startCheckAsync(this);
	}

	/**
	 * Called by MHValidationHelper: a message means no licence, and Continue checks again.
	 */
	public void validationHelperFinishedWithError(String msg) {
		// A non-null message opens a dialog that cannot be cancelled and whose only button
		// restarts the check, so the app never gets past a refused licence.
		if (msg != null) {
			new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startLicenceCheck();
						}
					}).show();
		} else if (new MHUserAuthentication(new AAGBIUserAuthenticationHandle()).isLoginDue()) {
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
		} else {
			showLibrary();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked because only the login is started for a result. Any
		// other result, including Back, closes the launcher.
		if (resultCode == Activity.RESULT_OK) {
			showLibrary();
		} else {
			finish();
		}
	}

	void showLibrary() {
		// The handler reads iBinder when a message arrives, not when it is built, so the binder
		// assigned just below is the one used.
		iHandler = new MHSystem.MHHandler() {
			@Override
			public void handleMessage(Message aMsg) {
				// SIGNAL_BUBBLE messages carry a String for a toast. Every other message, such as
				// LocalBooksDownloadWorker's SIGNAL_CHANGED, carries the book or file whose row
				// bgRefresh redraws.
				if (aMsg.what == MHServiceBinder.SIGNAL_BUBBLE) {
					Toast.makeText(MainActivity.this, (String)aMsg.obj, Toast.LENGTH_LONG).show();
				} else {
					iBinder.iUIBinder.bgRefresh(null, -2, aMsg.obj);
				}
			}
		};
		iBinder = new MHBooksListUIbinder(this);
		iBinder.bindTo(this, viewId());
		// A queue is resumed only when the slot is empty, so a recreated activity does not start a
		// second worker beside a running one; startIfAnything2Resume picks up what stopTask saved.
		if (MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(DOWNLOAD_TASK) == null) {
			BookFilesDownloadWorker.startIfAnything2Resume(DOWNLOAD_TASK, new LocalBooksDownloadWorker(iHandler));
		}
		reloadBooks();
		iBinder.resume();
	}

	void reloadBooks() {
		iBinder.iUIBinder.bgSetBooksList(LocalBooks.loadAll());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// iBinder stays null until showLibrary, that is while the licence check or the login is
		// pending.
		if (iBinder != null) iBinder.resume();
	}

	@Override
	protected void onDestroy() {
		// isFinishing separates a real close from a recreation. Only a real close stops the
		// download and the log, and stopping the log writes the TERMINATE and CLOSE lines the
		// tests expect.
		if (isFinishing()) {
			MHServiceBinder.MHRunServiceWithCallback task = MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(DOWNLOAD_TASK);
			if (task != null) task.stopTask();
			MHEventLog.stop();
		}
		super.onDestroy();
	}

	void startDownload(MHMetadata.BookListEntry aBook) {
		MHServiceBinder binder = MHBackgroundService.MHLauncher.serviceBinder();
		// Reuses the worker already in the slot so every book queues into one worker. A new one is
		// made only when the slot is empty.
		BookFilesDownloadWorker task = (BookFilesDownloadWorker)binder.findRunIntf(DOWNLOAD_TASK);
		if (task == null) {
			task = new LocalBooksDownloadWorker(iHandler);
			binder.setRunIntf(DOWNLOAD_TASK, task);
		}
		task.startDownloading(aBook);
		// The task is started after the book is queued, so the service finds work when it runs.
		MHBackgroundService.MHLauncher.startTask(DOWNLOAD_TASK);
	}

	// MHBooksListUIbinderIntf

	@Override
	public boolean shouldShowListFilterView() {
		return false;
	}

	@Override
	public void onCommand(int aCmd, Object param) {
		// The restore-purchases button re-reads every plist, so books copied in by hand appear.
		if (aCmd == MHWidget.MHImageButton.RESTOREPURCHASES_BTN) reloadBooks();
	}

	@Override
	public boolean onBookSelected(int aItem, MHMetadata.BookListEntry aBookEntry) {
		switch (aItem) {
		case MENU_DOWNLOAD:
			startDownload(aBookEntry);
			return true;
		case MENU_CANCEL:
			BookFilesDownloadWorker.stopDownloading(aBookEntry.bookID(), DOWNLOAD_TASK);
			return true;
		case MENU_REMOVE:
			((LocalBooks.BookListEntry)aBookEntry).deleteFiles();
			MHEventLog.logFr(new MHEventLog.MHBookUninstallFrEvent(aBookEntry.bookID()));
			// Redraws the row so its icon and size follow the deleted files.
			iBinder.iUIBinder.bgRefresh(null, -2, aBookEntry);
			return true;
		}
		// a tap (-1) shows the book's info
		return false;
	}

	@Override
	public int viewId() {
		return R.layout.booksview;
	}

	@Override
	public Vector<MHBooksListUIbinder.MHTableRow> getRows2DisplayWhenListIsEmpty() {
		Vector<MHBooksListUIbinder.MHTableRow> rows = new Vector<MHBooksListUIbinder.MHTableRow>();
		// The empty list tells the user which folder LocalBooks reads plists from.
		rows.add(new MHBooksListUIbinder.MHTableRow(null, "No books yet. Copy a book's property list (.plist) into "
				+ LocalBooks.booksDir() + " and press refresh."));
		return rows;
	}

	/**
	 * Entries by the book's state: Cancel download while downloading, else Download when files are missing and
	 * Remove when some are on the device.
	 */
	@Override
	public String getMenuEntryTextNIcon(int[] item, MHMetadata.BookListEntry aBook, int[] iconId) {
		LocalBooks.BookListEntry book = (LocalBooks.BookListEntry)aBook;
		// item[0] is where the scan starts and receives the entry found; null means no entry
		// remains from there. For a whole book not downloading, k 0 fails (existsLocally) and k 1
		// fails, so k 2 gives "Remove". A partial book offers "Download" at 0, then "Remove" when
		// scanning from 1. While downloading, only "Cancel download" at 1 is offered.
		for (int k = item[0]; k < MENU_TEXT.length; k++) {
			boolean offered = k == MENU_CANCEL ? book.downloading()
					: !book.downloading() && (k == MENU_DOWNLOAD ? !book.existsLocally() : book.existsLocally() || book.partiallyDownloaded());
			if (offered) {
				item[0] = k;
				iconId[0] = MENU_ICON[k];
				return MENU_TEXT[k];
			}
		}
		return null;
	}

	@Override
	public String getConfirmationQuestionFor(int aItem, MHMetadata.BookListEntry aBook) {
		// Only Remove asks for confirmation; null lets the other entries run at once.
		return aItem == MENU_REMOVE ? "Remove the files of " + aBook.nameShortSafe() + " from this device?" : null;
	}

	@Override
	public Activity getTabActivity() {
		return this;
	}

	@Override
	public boolean allowCommand(int flag) {
		// Of the binder's command buttons, only restore-purchases is enabled, and onCommand uses
		// it as a refresh.
		return flag == MHWidget.MHImageButton.RESTOREPURCHASES_BTN;
	}
}
