/*
 * start spawns a thread that runs download: it makes a temp file, opens the connection, streams
 * the body into the file while reporting progress, then calls dwnlOnDone or dwnlOnException. Every
 * callback is made on that thread, under the worker's lock, and only while iAborted is false; this
 * is how abort() guarantees no callback after it returns. The finished file is left in place, and
 * dstFile() gives its path.
 */
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.pritenia.adaptation.elements.MHUtils;

// Fetches one URL into a temporary file on its own thread, reporting progress to an observer.
public class MHHttpDownloadWorker {

	public interface HttpDownloadWorkerIntf {
		void dwnlOnException(Exception e);
		void dwnlOnDone();
		void dwnlReportProgress(long aLength, long aDownloaded, long aBytesPerSec);
	}

	private final String iUrl;
	private final File iTmpDir;
	private volatile File iDstFile;
	private volatile boolean iAborted;

	public MHHttpDownloadWorker(String aUrl, File aTmpDir) {
		iUrl = aUrl;
		iTmpDir = aTmpDir;
	}

	public void start(final HttpDownloadWorkerIntf aObserver) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(aObserver);
			}
		}, "MHHttpDownload").start();
	}

	/**
	 * Stops the transfer: no callback is made once it returns and the temp file is removed. It does not wait for
	 * the thread, as a read blocked on a stalled server cannot be broken (disconnect() waits for it); the thread
	 * ends when that read returns.
	 */
	public void abort() {
		synchronized (this) {
			iAborted = true; // callbacks are made under this lock, so none is in progress past here
		}
		deleteDst();
	}

	public String dstFile() {
		File dst = iDstFile;
		return dst != null ? dst.getPath() : null;
	}

	private void download(HttpDownloadWorkerIntf aObserver) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			if( iTmpDir != null ) iTmpDir.mkdirs();
			// With a null iTmpDir the system temp directory is used.
			iDstFile = File.createTempFile("dwnl", ".tmp", iTmpDir);
			conn = (HttpURLConnection)new URL(iUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			// Checked before getResponseCode, which is where the request is sent.
			if( iAborted ) return;
			int code = conn.getResponseCode();
			// Any status outside 200 to 299 becomes an IOException and reaches dwnlOnException.
			if( code < 200 || code > 299 ) throw new IOException(code + " " + conn.getResponseMessage() + ": " + iUrl);
			long length = conn.getContentLengthLong(); // -1 when unknown
			in = conn.getInputStream();
			out = new FileOutputStream(iDstFile);
			long started = System.currentTimeMillis(), done = 0;
			// A first report with nothing done lets the observer show the length before any data
			// arrives.
			synchronized (this) { if( !iAborted ) aObserver.dwnlReportProgress(length, 0, 0); }
			byte[] buf = new byte[16 * 1024];
			int n;
			while( !iAborted && (n = in.read(buf)) != -1 ) {
				out.write(buf, 0, n);
				done += n;
				// Using at least 1 ms avoids dividing by zero; for example, 32768 bytes after 500
				// ms reports 65536 bytes per second.
				long ms = Math.max(1, System.currentTimeMillis() - started);
				synchronized (this) { if( !iAborted ) aObserver.dwnlReportProgress(length, done, done * 1000 / ms); }
			}
			// An abort that stops the loop still gets here with ok true; the finally then deletes
			// the file, and dwnlOnDone is suppressed.
			out.close();
			out = null;
			ok = true;
		} catch (Exception e) {
			deleteDst();
			synchronized (this) { if( !iAborted ) aObserver.dwnlOnException(e); }
		} finally {
			MHUtils.closeNignoreException(out);
			MHUtils.closeNignoreException(in);
			if( conn != null ) conn.disconnect();
			if( iAborted ) deleteDst(); // abort() may have come before the file was made
		}
		// outside the try, so a failing observer is not told twice
		synchronized (this) { if( ok && !iAborted ) aObserver.dwnlOnDone(); }
	}

	private void deleteDst() {
		File dst = iDstFile;
		if( dst != null ) dst.delete();
	}
}
