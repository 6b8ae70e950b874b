/*
 * Writes usage and financial report events as text lines, one per event, to two append-only log
 * files under a directory path. Each stream is served by an MHWorker running on its own thread.
 * The static log and logFr methods hand events to the single registered MHEventLog instance, whose
 * worker queues them and wakes its thread to write them in batches. A subclass constructor must
 * run first to register the instance and set the path, and startUsageWorker or startFrWorker must
 * follow, since each worker opens its file using that path. stop() queues closing events before
 * cancelling the workers, so those events are written before the files close.
 */
package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.sal.MHSystem;

public class MHEventLog {

	protected static String iUserId = null;
	
	/**
	 * Passed as aLimit to MHWorker.log: with 0, every financial event wakes the writer at once.
	 */
	private static final int FR_LINE_LIMIT = 0; 
	/**
	 * With 1, a usage event wakes the writer only when it is the second queued, so usage events
	 * are written at least two at a time.
	 */
	private static final int LINE_LIMIT = 1; 
	public static String iDeviceId = "Anonymous";
	
	protected static MHEventLog iEventLog = null; 
	protected MHWorker iMHWorker = null;
	protected MHWorker iMHFrWorker = null;
	
	/**
	 * Called by a worker after each batch is written and flushed; it does nothing here.
	 */
	protected void done(MHWorker worker) {
	}
	
	protected void startUsageWorker() {
		if (iMHWorker == null) {
			iMHWorker = new MHWorker(".lgU");
			Thread t = new Thread(iMHWorker, "MHEventLog");
			t.start();			
		}		
	}
	
	protected void startFrWorker() {
		if (iMHFrWorker == null) {
			iMHFrWorker = new MHWorker(".frU");
			Thread t = new Thread(iMHFrWorker, "MHFinancialLog");
			t.start();			
		}		
	}

	protected void stopWorkers() {
		if (iMHWorker != null) {
			iMHWorker.cancel();
			iMHWorker = null;
		}
		if (iMHFrWorker != null) {
			iMHFrWorker.cancel();
			iMHFrWorker = null;
		}
	}
	
	protected MHEventLog(String aFilePath, String aUserId) {
		// Only one instance may be registered at a time; stop() clears it so a new one can be
		// built.
		Assert.assertTrue(iEventLog == null);

		try  {
			iDeviceId = MHSystem.deviceUUID();
			// If deviceUUID throws SecurityException, iDeviceId stays "Anonymous" and iUserId
			// keeps its previous value.
			iUserId = aUserId != null ? aUserId : iDeviceId;
		} catch (SecurityException e) {
		}
		iEventLog = this;
		iFilePath = aFilePath;
	}
	
	public static boolean exists() {
		return iEventLog != null;
	}
	
	public static boolean canLog() {
		return iEventLog != null && iEventLog.iMHWorker != null && iEventLog.iMHWorker.isOk(); 
	} 
	
	public static void stop() {
		// Both events are logged before stopWorkers, because canLog and logFr need iEventLog and
		// the workers still in place; as terminate events, they wake the writer at once.
		log(new MHTerminateEvent());
		logFr(new MHLibraryCloseFrEvent());
		if (iEventLog != null) {
			iEventLog.stopWorkers();
			iEventLog = null;
		}		
	}
	
	protected String iFilePath;
	
	static void storeUserId() throws Exception {
		if (iUserId != null) {
			// The stream is opened without append, so the file at iFilePath + "uid" is replaced
			// rather than added to.
			FileOutputStream fos = new FileOutputStream(iEventLog.iFilePath + "uid");
			try {
				MHUtils.MHStream.appendStringTo(iUserId, fos);
			} finally {
				MHUtils.closeNignoreException(fos);
			}
		}
	}
	
	public static String userId() {
		// Only a value containing '@' is returned; a device UUID fallback or a null yields "".
		return iUserId != null && iUserId.indexOf('@', 0) >= 0 ? iUserId : "";
	}
	
	public static void setUserId(String aUserId) {
		iUserId = aUserId;
		try {
			// Failures are swallowed, including the NullPointerException thrown when no instance
			// is registered; iUserId is still updated.
			storeUserId();
		} catch (Exception e) {
		}
	}
	
	public static class MHLogEvent {
		/**
		 * Captured when the event is built, so the timestamp is creation time, not write time.
		 */
		GregorianCalendar iTime = new GregorianCalendar();

		String timeStamp() {
			// MONTH is zero-based, hence +1: a MONTH field of 2 prints as 03. Locale.UK keeps the
			// digits ASCII.
			return String.format(Locale.UK, "%d:%02d:%02d:%02d:%02d:%02d",
					iTime.get(GregorianCalendar.YEAR),
					iTime.get(GregorianCalendar.MONTH) + 1,
					iTime.get(GregorianCalendar.DAY_OF_MONTH),
					iTime.get(GregorianCalendar.HOUR_OF_DAY),
					iTime.get(GregorianCalendar.MINUTE),
					iTime.get(GregorianCalendar.SECOND));
		}
		public boolean isTerminateEvent() { return false; } 
	};
	
	public static class MHTerminateEvent extends MHUsageEvent {

		final static String FORMAT = "%s,TERMINATE";
		
		public boolean isTerminateEvent() { return true; } 
		
		@Override
		public String toString() {
			return String.format(FORMAT, super.toString());
		}
	}
	
	public static class MHLaunchEvent extends MHUsageEvent {
		
		final static String FORMAT = "%s,LAUNCH";

		@Override
		public String toString() {
			return String.format(FORMAT, super.toString());
		}
	}

	public static class MHUsageEvent extends MHLogEvent {

		final static String FORMAT = "USAGE,%s,%s";
		protected final static String USAGE_LINE_ID = "USAGE"; 
		
		protected String lineID() {
			return String.format(FORMAT,
					MHEventLog.iUserId,
					timeStamp() );
		}
		
		public String toString() {
			return lineID();
		}
	}
	
	public static class MHPageAccessEvent extends MHUsageEvent {
		public static final int
		BOOKMARKED = 1,
		HAS_NOTES = 2;
		
		private final static String FORMAT = "%s,ACCESS,%s,%s,%d,%d";
		private final static String FORMAT_CSV = "%s,%s,%d,%d";
		
		String iBookId = null;
		String iResource = null;
		int iFlags = 0; 
		
		public MHPageAccessEvent(String aBookId, String aResource, int aFlags) {
			iBookId = aBookId;
			// Commas are replaced so that each field stays one comma-separated column; a null
			// resource throws here.
			iResource = aResource.replaceAll(",", ";");
			iFlags = aFlags;
		}
		
		public String toString() {
			return String.format(FORMAT,
					super.toString(),
					iBookId,
					iResource,
					(iFlags & BOOKMARKED),
					(iFlags & HAS_NOTES) );
		}
		
		protected String toCSV() {
			return String.format(FORMAT_CSV,
					iBookId,
					iResource,
					(iFlags & BOOKMARKED),
					(iFlags & HAS_NOTES) );
		}
	}
	
	public static class MHSearchAccessEvent extends MHPageAccessEvent {
		
		private final static String FORMAT = "%s,SEARCH,%s,%s";
		private final static String FORMAT_CSV = "%s,%s,%s";
			
		String iSearchTerm = null;
		
		public MHSearchAccessEvent(String aBookId, String aResource, String aSearchTerm) {
			super(aBookId, aResource, 0);
			if (aSearchTerm == null || aSearchTerm.length() == 0)
				aSearchTerm = "N/A";
			iSearchTerm = aSearchTerm.replaceAll(",", ";");
		}
	
		@Override
		protected String toCSV() {
			return String.format(FORMAT_CSV,
					iBookId,
					iResource,
					iSearchTerm);
		}
		
		@Override
		public String toString() {
			// Built from lineID and the page CSV rather than super.toString, so the line reads
			// "USAGE,<user>,<time>,SEARCH,<book>,<res>,0,0,<term>" without the ACCESS label.
			return String.format(FORMAT,
					lineID(),
					super.toCSV(),
					iSearchTerm);
		}
	}
	
	public static class MHFinancialEvent extends MHLogEvent {
		
		protected final static String FR_REPORT_BOOKEVENT_FORMAT = "%s,%s,%s";
		protected final static String FR_REPORT_EVENT_FORMAT = "%s,%s"; 
		protected final static String FR_REPORT_LINEID_FORMAT = "%s,%s,%s,%s"; 
		
		protected String lineID() {
			String devID = MHSystem.deviceUUID();
			return String.format(Locale.UK, FR_REPORT_LINEID_FORMAT,
					MHEventLog.iUserId,
					timeStamp(),
					devID,
					"Android" );
		}
		
		protected MHFinancialEvent() {
		}
		
		protected MHFinancialEvent(String aBookID) {
			iBookID = aBookID;
		}
		
		protected String iBookID;
		public String toString() {
			return lineID();
		}
	}
	
	public static class MHBookInstallFrEvent extends MHFinancialEvent {
		
		public MHBookInstallFrEvent(String aBookID) {
			super(aBookID);
		}
		
		@Override
		public String toString() {
			return String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "INSTALL", lineID(), iBookID);
		}
	}
	
	public static class MHBookUninstallFrEvent extends MHFinancialEvent {
		
		public MHBookUninstallFrEvent(String aBookID) {
			super(aBookID);
		}
		
		@Override
		public String toString() {
			return String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "UNINSTALL", lineID(), iBookID);
		}
	}
	
	public static class MHBookAccessFrEvent extends MHFinancialEvent {
		
		public MHBookAccessFrEvent(String aBookID) {
			super(aBookID);
		}
		
		@Override
		public String toString() {
			// Book ids without the fixed prefix produce null, and the worker skips null lines, so
			// such accesses are never written.
			return !iBookID.startsWith("com.pritenia.books.")
					? null
					: String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "ACCESS", lineID(), iBookID);
		}
	}
	
	public static class MHLibraryCloseFrEvent extends MHFinancialEvent {
		
		public boolean isTerminateEvent() { return true; } 
		
		@Override
		public String toString() {
			return String.format(Locale.UK, FR_REPORT_EVENT_FORMAT, "CLOSE", lineID());
		}
	}
	
	public static void logFr(MHFinancialEvent aMHFinancialEvent) {
		// Unlike log, this does not check whether the stream is open; the worker opens it again
		// before writing a batch.
		if (iEventLog != null && iEventLog.iMHFrWorker != null)
			iEventLog.iMHFrWorker.log(aMHFinancialEvent, FR_LINE_LIMIT);
	}

	public static void log(MHUsageEvent aMHUsageEvent) {
		if (canLog()) {
			iEventLog.iMHWorker.log(aMHUsageEvent, LINE_LIMIT);
		}
	}
	
	/**
	 * Non-static, so it reads the outer iFilePath; one instance owns one file, one queue and one
	 * thread.
	 */
	public class MHWorker implements Runnable {
		
		private Vector<MHLogEvent> iLines = new Vector<MHEventLog.MHLogEvent>();
		public FileOutputStream iOut = null;
		/**
		 * Starts at the existing file length and grows by the bytes of each line plus CR_LF, so it
		 * tracks the file's total size.
		 */
		public long iOutOffset = 0;
		private MHUtils.MHThreadCtrlFlag iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		private String iFileType;
		private boolean iSignalled = false;
		
		public MHWorker(String fileType) {
			iFileType = fileType;
			// An open failure leaves iOut null, so isOk is false until run opens the stream again.
			try { openStream(); } catch (IOException e) {}
		}
		
		boolean isOk() {
			return iOut != null;
		}
		
        void readUserId() {
        	FileInputStream fis = null;
        	try {
	        	fis = new FileInputStream(iEventLog.iFilePath + "uid");
	        	String uid = MHUtils.MHStream.stringFrom(fis);
	        	if (uid != null)
        			iUserId = uid;
        	} catch (Exception e) {
        	}
    		MHUtils.closeNignoreException(fis);
        }

        private boolean isUsageLog() {
        	return iFileType.equals(".lgU");
        }
        
        public String filePathName() {
        	// The path is concatenated directly, so iFilePath needs a trailing separator; ".lgU"
        	// selects usage.log, and any other type selects fr.log.
        	return iFilePath + (isUsageLog() ? "usage.log" : "fr.log");
        }
        public void openStream() throws IOException {
            File dir = new File(iFilePath);
            if (!dir.exists()) {
            	if (!dir.mkdirs()) {
            		throw new IOException("failed to create dir " + iFilePath);
            	}
            }
            	
            File file = new File(filePathName());
            // Read before opening in append mode, so it is the size before any new writes.
            iOutOffset = file.length();
            iOut = new FileOutputStream(file, true);
        }
        
		@Override
		public void run() {
			while (!iThreadCtrlFlag.cancelled()) {
				try {
					// Read again after every error restart, so a stored id replaces the in-memory
					// one.
					readUserId();
					// Once cancelled, the loop goes on until the events queued before it are written.
			        while (!iThreadCtrlFlag.cancelled() || !iLines.isEmpty()) {
						Vector<MHLogEvent> lines;
						synchronized (iLines) {
							// A notify sent while the last batch was written, or a cancel, is not lost.
							while (!iSignalled && !iThreadCtrlFlag.cancelled())
								MHUtils.waitNignoreException(iLines, -1L);
							iSignalled = false;
							// The queue is copied and cleared under the lock, so log() can add
							// events while this batch is written outside it.
							lines = (Vector<MHLogEvent>)iLines.clone();
							iLines.clear();
							if (iOut == null) {
					            // Opening again here, under the lock, is how the worker recovers
					            // after an IOException closed the stream.
					            openStream();
							}
						}
						
			            for (MHLogEvent evnt : lines) {
			            	String line = evnt.toString();
			            	if (line != null) {
				        		// Encoded with the platform default charset.
				        		byte[] b = line.getBytes(); 
				                iOut.write(b);
				                iOutOffset += b.length;
				                iOut.write(MHConstants.CR_LF);
				                iOutOffset += MHConstants.CR_LF.length;
			            	}
			            }
			            iOut.flush();
	            		done(this);
	            		lines.clear();
			        }
				} catch (IOException e) {
	            	// Events of the batch being written when the error occurred are not queued
	            	// again; the thread pauses 500 ms, then the outer loop starts over.
	            	MHUtils.closeNignoreException(iOut);
	            	iOut = null;
	            	try {
	            		Thread.sleep(500);
	            	} catch (InterruptedException e1) {}
				}
			}
			// Closing the stream and then calling stopNnotify lets a cancel() waiting in
			// waitIfnotStopped return.
			MHUtils.closeNignoreException(iOut);
			iOut = null;
			iThreadCtrlFlag.stopNnotify();
		}

		void log(MHLogEvent aEvent, int aLimit) {
			if (aEvent.isTerminateEvent())
				aLimit = 0;
			synchronized (iLines) {
				iLines.add(aEvent);
				// Example with aLimit 1: the first event leaves size 1, so no signal is sent; the
				// second makes size 2, so the signal is set and both are written together.
				if (iLines.size() > aLimit) {
					iSignalled = true;
					iLines.notify();
				}
			}
		}

		public void cancel() {
			// The flag is set before the notify, so a thread woken by it sees the cancel. cancel()
			// then blocks the caller until run has finished.
			iThreadCtrlFlag.cancel();
			synchronized (iLines) {
				iLines.notify();
			}
			iThreadCtrlFlag.waitIfnotStopped();
		}
	}
}
