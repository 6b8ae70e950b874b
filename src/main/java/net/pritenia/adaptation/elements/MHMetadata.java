/*
 * Data holders for books, downloads, progress and login forms. BookListEntry describes one book by
 * id, with its install, download and subscription state; MHFileDownloadInfo ties an entry to its
 * download worker; MHProgress carries a count and a title; RequiredFields describes a form. The
 * base entry answers most questions with false, leaving them to subclasses, and takes its answers
 * only from fileSize, expiresAt and iFlags.
 */
package net.pritenia.adaptation.elements;

import android.graphics.drawable.Drawable;

import java.util.Date;
import java.util.HashMap;

import net.pritenia.adaptation.sal.MHHttpDownloadWorker;

public class MHMetadata {

	public static class BookListEntry {
		// flag bits: 1 progress to redraw, 2 removal asked, 4 start/revisit asked, 8 first file size known,
		// 0x10 show download length, 0x40 installing, 0x80 aborting, 0x200 queued, 0x200000 downloading
		public int iFlags;
		public String nameLong, description, copyright, iLocalisedPrice;
		public Date expiresAt; // null: no expiry
		public long fileSize = -1; // bytes on the device, -1 when not installed
		public long iDownloadLength = -1, iDownloadProgress = -1;
		protected String iBookId;
		private Drawable iDrawable;

		public BookListEntry(String aBookId) {
			iBookId = aBookId;
		}

		public String bookID() {
			return iBookId;
		}

		// never null: a long name is cut to 20 chars
		public String nameShortSafe() {
			// With no long name the id is shown. Names of up to 22 chars are kept whole; a longer
			// one becomes its first 20 chars plus three dots, so a 30-char name shows as 23 chars.
			if (nameLong == null) return bookID();
			return nameLong.length() > 22 ? nameLong.substring(0, 20) + "..." : nameLong;
		}

		// no property list in the base
		public boolean setFromPList() {
			return false;
		}

		@Override
		public boolean equals(Object o) {
			// Two entries are equal when their ids are, null ids included, and hashCode follows
			// the same id, so entries work as map keys and in lookups by id.
			if (!(o instanceof BookListEntry)) return false;
			String id = ((BookListEntry)o).iBookId;
			return iBookId == null ? id == null : iBookId.equals(id);
		}

		@Override
		public int hashCode() {
			return iBookId == null ? 0 : iBookId.hashCode();
		}

		public boolean downloading() {
			return (iFlags & 0x200000) != 0;
		}

		public boolean isFixedItem() {
			return false;
		}

		public boolean newRevisionAvaiable() {
			return false;
		}

		public boolean hasFtsSearchDb2Download() {
			return false;
		}

		public boolean isCurrentBook() {
			return false;
		}

		public boolean existsLocally() {
			// A file size of 0 still counts as present; only the -1 default means absent.
			return fileSize > -1;
		}

		public boolean isInstalled() {
			return existsLocally();
		}

		public boolean partiallyDownloaded() {
			return false;
		}

		// a message when the subscription has run out, else null
		public String hasSubscriptionExpired() {
			// Checked against the device clock on each call, so the answer changes once expiresAt
			// passes, with no update needed.
			return expiresAt != null && expiresAt.before(new Date()) ? "Subscription expired" : null;
		}

		public boolean isSubscription() {
			return expiresAt != null;
		}

		public boolean isSubscriptionInstalled() {
			return isSubscription() && existsLocally();
		}

		public Drawable getDrawable(boolean aLarge) {
			return iDrawable;
		}

		// true when the image changed
		public boolean setDrawable(Drawable aD) {
			// Compared by identity, so setting the same Drawable again reports no change.
			if (aD == iDrawable) return false;
			iDrawable = aD;
			return true;
		}
	}

	public static class MHFileDownloadInfo {
		public long size; // Kb
		public long downloadedSize; // Kb
		public long downloadSize; // Kb
		public MHHttpDownloadWorker downloadWorker;
		public BookListEntry bookEntry;
		public Date timestamp;
		public String title;
		public String url;
	}

	public static class MHProgress {
		public Object iOfWhat;
		public long iCount, iDone;
		private String iTitle;

		public MHProgress(long aDone, long aCount, String aTitle) {
			iDone = aDone;
			iCount = aCount;
			iTitle = aTitle;
		}

		public String title(String aFallback) {
			return iTitle != null ? iTitle : aFallback;
		}
	}

	// view id -> field description of a form
	public static class RequiredFields extends HashMap<Integer, RequiredFields.FieldInfo> {
		public static class FieldInfo {
			public String pattern, key, hint;

			public FieldInfo(String aPattern, String aKey) {
				pattern = aPattern;
				key = aKey;
			}
		}

		public boolean ibAllowsSkipWhenFieldsBlank, ibAllowsRegister;
		public int iFirstFieldId, iLastFieldId;
	}
}
