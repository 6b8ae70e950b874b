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
	private HttpURLConnection iConnection; // guarded by this
	private Thread iThread;

	public MHHttpDownloadWorker(String aUrl, File aTmpDir) {
		iUrl = aUrl;
		iTmpDir = aTmpDir;
	}

	public synchronized void start(final HttpDownloadWorkerIntf aObserver) {
		iThread = new Thread(new Runnable() {
			@Override
			public void run() {
				download(aObserver);
			}
		}, "MHHttpDownload");
		iThread.start();
	}

	// Stops the transfer and waits for the thread, so no callback follows; the temp file is removed.
	public void abort() {
		Thread thread;
		HttpURLConnection conn;
		synchronized (this) {
			iAborted = true;
			thread = iThread;
			conn = iConnection;
		}
		if( conn != null ) conn.disconnect(); // unblocks a pending read
		if( thread != null && thread != Thread.currentThread() ) {
			boolean interrupted = false;
			while( thread.isAlive() ) {
				try { thread.join(); } catch (InterruptedException e) { interrupted = true; }
			}
			if( interrupted ) Thread.currentThread().interrupt();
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
			iDstFile = File.createTempFile("dwnl", ".tmp", iTmpDir);
			conn = (HttpURLConnection)new URL(iUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			synchronized (this) {
				if( iAborted ) return;
				iConnection = conn;
			}
			int code = conn.getResponseCode();
			if( code < 200 || code > 299 ) throw new IOException(code + " " + conn.getResponseMessage() + ": " + iUrl);
			long length = conn.getContentLengthLong(); // -1 when unknown
			in = conn.getInputStream();
			out = new FileOutputStream(iDstFile);
			long started = System.currentTimeMillis(), done = 0;
			if( !iAborted ) aObserver.dwnlReportProgress(length, 0, 0);
			byte[] buf = new byte[16 * 1024];
			int n;
			while( !iAborted && (n = in.read(buf)) != -1 ) {
				out.write(buf, 0, n);
				done += n;
				long ms = Math.max(1, System.currentTimeMillis() - started);
				if( !iAborted ) aObserver.dwnlReportProgress(length, done, done * 1000 / ms);
			}
			out.close();
			out = null;
			ok = true;
		} catch (Exception e) {
			deleteDst();
			if( !iAborted ) aObserver.dwnlOnException(e);
		} finally {
			MHUtils.closeNignoreException(out);
			MHUtils.closeNignoreException(in);
			if( conn != null ) conn.disconnect();
		}
		// outside the try, so a failing observer is not told twice; abort() removes the file
		if( ok && !iAborted ) aObserver.dwnlOnDone();
	}

	private void deleteDst() {
		File dst = iDstFile;
		if( dst != null ) dst.delete();
	}
}
