/*
 * Small helpers used across the framework: logging, UTF-8 stream text, quiet close and wait, a
 * thread control flag, dates and percentages. MHThreadCtrlFlag keeps its state under its own
 * monitor, and its waiting methods call waitNignoreException in a loop, so an early return only
 * rechecks the condition.
 */
package net.pritenia.adaptation.elements;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MHUtils {

	public static class MHLog {
		public static void i(String aTag, String aMsg) {
			android.util.Log.i(aTag, aMsg);
		}
	}

	public static class MHStream {
		// writes aStr as UTF-8
		public static void appendStringTo(String aStr, OutputStream aOut) throws IOException {
			aOut.write(aStr.getBytes(StandardCharsets.UTF_8));
		}

		// reads the whole stream as UTF-8
		public static String stringFrom(InputStream aIn) throws IOException {
			// Reads to the end of the stream and leaves aIn open; the caller closes it.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = aIn.read(buf)) != -1) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public static void closeNignoreException(Closeable aC) {
		// Null is accepted, so callers can close in finally whether or not the open succeeded.
		if (aC == null) return;
		try {
			aC.close();
		} catch (IOException e) {
		}
	}

	// the caller holds aObj's monitor; aMs == -1 waits with no timeout
	public static void waitNignoreException(Object aObj, long aMs) {
		// An interrupt just ends the wait, so callers must recheck their condition.
		try {
			if (aMs == -1) aObj.wait();
			else aObj.wait(aMs);
		} catch (InterruptedException e) {
		}
	}

	// cancel/wakeup/stop state shared between a worker thread and its controllers
	public static class MHThreadCtrlFlag {
		private boolean iCancelled, iWakeup, iStopped;

		public synchronized void cancel() {
			// Only records the request; the worker must poll cancelled() to act on it.
			iCancelled = true;
		}

		public synchronized boolean cancelled() {
			return iCancelled;
		}

		public synchronized void wakeup() {
			// This is a single pending bit, so several wakeups before the next sleep are consumed
			// as one.
			iWakeup = true;
			notifyAll();
		}

		// returns at once if a wakeup is pending, else waits for one; the wakeup is consumed
		public synchronized void sleepIfNothing2do() {
			while (!iWakeup) waitNignoreException(this, -1);
			iWakeup = false;
		}

		public synchronized void stopNnotify() {
			// Never reset, so every later caller sees the stop.
			iStopped = true;
			notifyAll();
		}

		public synchronized boolean stopNotifySent() {
			return iStopped;
		}

		// blocks until stopNnotify() has been called
		public synchronized void waitIfnotStopped() {
			while (!iStopped) waitNignoreException(this, -1);
		}
	}

	// task argument
	public static class MHBundle extends HashMap<String, Object> {
	}

	public static class MHDate {
		// seconds since 1970
		public static long timeIntervalSince1970(Date aDate) {
			// Integer division drops the milliseconds.
			return aDate.getTime() / 1000;
		}

		public static String formatToDisplay(Date aDate) {
			if (aDate == null) return "Never";
			return new SimpleDateFormat("d MMM yyyy", Locale.UK).format(aDate);
		}
	}

	public static class MHMath {
		public static int calcPercentage(long aLength, long aDone) {
			// An unknown or zero length gives 0. Otherwise the result is truncated: 250 of 1000
			// gives 25, and 999 of 1000 gives 99.
			return aLength <= 0 ? 0 : (int)(aDone * 100 / aLength);
		}
	}
}
