/*
 * Builds the on-device library from plist files in filesDir/books. loadAll lists that folder, and
 * each BookListEntry parses its own plist with a small XmlPullParser reader into maps, lists,
 * strings, longs, dates and booleans. The plist's "files" array drives files(), localFile() and
 * the whole/partial checks, which look for each file in the book's folder under the last segment
 * of its URL. fileSize is recomputed from the files on disk after every parse and delete.
 */
package net.pritenia.drcompanion.persistence;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// the books on the device: <booksDir>/<id>.plist describes a book, <booksDir>/<id>/ holds its files
public class LocalBooks {

	public static File booksDir() {
		return new File(MHSystem.context().getFilesDir(), "books");
	}

	// one entry per readable plist, sorted by book id
	public static Vector<Object> loadAll() {
		Vector<Object> result = new Vector<Object>();
		String[] names = booksDir().list();
		// list() returns null when the books folder does not exist yet, which gives an empty
		// library.
		if (names == null) return result;
		// Sorting the full names orders the entries by book id.
		Arrays.sort(names);
		for (String name : names) {
			if (!name.endsWith(".plist")) continue;
			// Strips the six characters of ".plist", so "b1.plist" becomes book id "b1".
			BookListEntry e = new BookListEntry(name.substring(0, name.length() - 6));
			// An unreadable plist is skipped rather than shown as an empty book.
			if (e.setFromPList()) result.add(e);
		}
		return result;
	}

	public static class BookListEntry extends MHMetadata.BookListEntry {
		private List<?> iFileList; // the plist's "files": dicts with url, size, title

		public BookListEntry(String aLongBookId) {
			super(aLongBookId);
		}

		public boolean setFromPList() {
			File plist = new File(booksDir(), iBookId + ".plist");
			if (!plist.isFile()) return false;
			FileInputStream in = null;
			try {
				in = new FileInputStream(plist);
				// A root that is not a dict fails the cast, and the catch turns that into false.
				Map<?, ?> dict = (Map<?, ?>)parsePList(in);
				nameLong = (String)dict.get("name");
				description = (String)dict.get("description");
				copyright = (String)dict.get("copyright");
				// A missing key gives null, but a value of the wrong kind (say a string under
				// "expires") throws and the book is skipped.
				expiresAt = (Date)dict.get("expires");
				Object files = dict.get("files");
				// A missing or non-array "files" becomes an empty list, so the book has nothing to
				// download.
				iFileList = files instanceof List ? (List<?>)files : new ArrayList<Object>();
			} catch (Exception e) {
				return false;
			} finally {
				MHUtils.closeNignoreException(in);
			}
			// Runs after the stream is closed. files() then uses the iFileList just set, so the
			// plist is not parsed a second time.
			refreshFileSize();
			return true;
		}

		public File bookDir() {
			return new File(booksDir(), iBookId);
		}

		// fresh infos for the files of the plist
		public Vector<MHMetadata.MHFileDownloadInfo> files() {
			Vector<MHMetadata.MHFileDownloadInfo> result = new Vector<MHMetadata.MHFileDownloadInfo>();
			// Parses lazily when the plist was never read. If that parse fails, the book has no
			// files.
			if (iFileList == null && !setFromPList()) return result;
			for (Object o : iFileList) {
				if (!(o instanceof Map)) continue;
				Map<?, ?> d = (Map<?, ?>)o;
				MHMetadata.MHFileDownloadInfo info = new MHMetadata.MHFileDownloadInfo();
				info.url = (String)d.get("url");
				info.title = (String)d.get("title");
				Object size = d.get("size");
				// Plist integers arrive as Long; a missing or non-numeric size counts as 0.
				info.size = size instanceof Number ? ((Number)size).longValue() : 0;
				info.bookEntry = this;
				result.add(info);
			}
			return result;
		}

		// bookDir()/<last URL segment>
		public File localFile(MHMetadata.MHFileDownloadInfo aInfo) {
			// For example, ".../held/a1.pdf" maps to bookDir()/a1.pdf. Two URLs with the same last
			// segment would share one local file.
			return new File(bookDir(), Uri.parse(aInfo.url).getLastPathSegment());
		}

		// number of plist files present in bookDir()
		private int presentCount(Vector<MHMetadata.MHFileDownloadInfo> aFiles) {
			int cnt = 0;
			for (MHMetadata.MHFileDownloadInfo info : aFiles) {
				if (localFile(info).isFile()) cnt++;
			}
			return cnt;
		}

		// bytes of the files present, -1 when none
		private void refreshFileSize() {
			long size = -1;
			for (MHMetadata.MHFileDownloadInfo info : files()) {
				File f = localFile(info);
				// Starts from 0 at the first file found, so two present files of 20480 bytes give
				// 40960, while one present empty file gives 0 rather than -1.
				if (f.isFile()) size = (size < 0 ? 0 : size) + f.length();
			}
			fileSize = size;
		}

		public boolean existsLocally() {
			Vector<MHMetadata.MHFileDownloadInfo> files = files();
			// A book listing no files is never whole.
			return files.size() > 0 && presentCount(files) == files.size();
		}

		public boolean partiallyDownloaded() {
			Vector<MHMetadata.MHFileDownloadInfo> files = files();
			int cnt = presentCount(files);
			// True only for some-but-not-all: 1 of 2 files gives true, while 0 or 2 of 2 give
			// false.
			return cnt > 0 && cnt < files.size();
		}

		// deletes the downloaded files, not the plist
		public boolean deleteFiles() {
			deleteTree(bookDir());
			refreshFileSize();
			// True once the book folder is gone; the plist stays, so the book remains listed.
			return !bookDir().exists();
		}

		private static void deleteTree(File aFile) {
			// Children are deleted first because File.delete does not remove a folder that still
			// holds files; listFiles is null for a plain file, which ends the recursion.
			File[] children = aFile.listFiles();
			if (children != null) {
				for (File child : children) deleteTree(child);
			}
			aFile.delete();
		}
	}

	// Apple XML plist: dict, array, string, integer, date, true/false
	private static Object parsePList(FileInputStream aIn) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(aIn, null);
		int ev;
		// Skips the prolog and the plist wrapper until the first other start tag, which is the
		// root value. Reaching END_DOCUMENT first throws.
		while ((ev = p.next()) != XmlPullParser.START_TAG || "plist".equals(p.getName())) {
			if (ev == XmlPullParser.END_DOCUMENT) throw new Exception("empty plist");
		}
		return readValue(p);
	}

	// reads the element at the parser's START_TAG, leaving it on the matching END_TAG
	private static Object readValue(XmlPullParser aP) throws Exception {
		String tag = aP.getName();
		if ("dict".equals(tag)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String key = null;
			// nextTag ends the loop on the dict's END_TAG. A key's text is held until the next
			// value element is read, so a value with no key before it is stored under null.
			while (aP.nextTag() == XmlPullParser.START_TAG) {
				if ("key".equals(aP.getName())) key = aP.nextText();
				else map.put(key, readValue(aP));
			}
			return map;
		}
		if ("array".equals(tag)) {
			ArrayList<Object> list = new ArrayList<Object>();
			while (aP.nextTag() == XmlPullParser.START_TAG) list.add(readValue(aP));
			return list;
		}
		if ("true".equals(tag) || "false".equals(tag)) {
			// true and false are empty elements, so nextTag just moves to their END_TAG.
			aP.nextTag();
			return Boolean.valueOf(tag);
		}
		// string, integer, date and any other tag are read as trimmed text; tags not handled below
		// come back as plain strings.
		String text = aP.nextText().trim();
		// Non-numeric text makes Long.valueOf throw, which setFromPList turns into a skipped book.
		if ("integer".equals(tag)) return Long.valueOf(text);
		if ("date".equals(tag)) {
			// Plist dates end in a literal Z, so they are parsed in UTC with US digits whatever
			// the device's zone and locale.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			return fmt.parse(text);
		}
		return text;
	}
}
