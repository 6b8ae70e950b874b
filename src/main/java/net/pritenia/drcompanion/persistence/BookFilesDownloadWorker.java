/*
 * Runs a background task that downloads the files of queued books, with at most three books
 * getting a worker at once. Callers and download observers only set flag bits on each book entry
 * and wake the task thread. runTask then calls revisitWorkers over and over; under the
 * iFiles2Download lock it removes books flagged with bit 2 and starts the next file of books
 * flagged with bit 4. Each started file gets a FileDownloadObserver, whose callbacks update size
 * and progress figures and flag the book again when the file ends. The list of book ids is saved
 * through MHPersistence when the task stops, and reloaded by startIfAnything2Resume or
 * canResumeTask.
 */
package net.pritenia.drcompanion.persistence;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHPersistence;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

public class BookFilesDownloadWorker extends MHServiceBinder.MHRunServiceWithCallback
    implements MHPersistence.MHPersistenceIntf
{
    /**
     * The limit is by list position: only entries at indexes 0 to 2 get a worker in
     * revisitWorkers, and later ones are marked queued.
     */
    private static final int MAX_PARALLER_DOWNLOADS = 3;
    
    //support queuing of multiple files
    //worker keeps this info
    Vector<FilesDownloadInfo> iFiles2Download = new Vector<FilesDownloadInfo>();
    
    protected BookFilesDownloadWorker(MHSystem.MHHandler aCallback, int aSignalFinished) {
        super(aCallback, aSignalFinished);
    }

    /**
     * Loads persisted book ids into aTask and, when at least one book is back, registers aTask
     * under aTaskId and starts it once; returns true only in that case.
     */
    public static boolean startIfAnything2Resume(int aTaskId, BookFilesDownloadWorker aTask) {
        boolean result = false;
        MHPersistence.load(aTask);
        if( aTask.booksCount() != 0 ) {
            MHServiceBinder serviceBinder = MHBackgroundService.MHLauncher.serviceBinder();
            if( serviceBinder.findRunIntf(aTaskId) != null ) result = true;
            // The assertion requires that no task is already registered under aTaskId; result is
            // then set to true either way.
            Assert.assertFalse( result );
            serviceBinder.setRunIntf(aTaskId, aTask);
            MHBackgroundService.MHLauncher.startTask(aTaskId); // one shot
            result = true;
        }
        return result;
    }
    
    /**
     * Sums the remaining bytes over aFiles, e.g. sizes 100 and 50 with 40 and 0 already done give
     * 110; an empty vector gives 0 and null gives -1. aBookEntry is not read.
     */
    public static long size2DownloadForBook(MHMetadata.BookListEntry aBookEntry, Vector<MHMetadata.MHFileDownloadInfo> aFiles) {
        long result = -1; // nothing to load/download ?
        if( null != aFiles ) {
            result = 0;
            Iterator<MHMetadata.MHFileDownloadInfo> iter2 = aFiles.iterator();
            while( iter2.hasNext() ) {
                MHMetadata.MHFileDownloadInfo infoNext = iter2.next();
                result += (infoNext.size - infoNext.downloadedSize);
            }
        }
        return result;
    }
    
    /**
     * Does nothing when no task is registered under aTaskId; otherwise builds an entry from the id
     * and relies on BookListEntry equality to match the queued one.
     */
    public static void stopDownloading(String aLongBookId, int aTaskId) {
        MHServiceBinder serviceBinder = MHBackgroundService.MHLauncher.serviceBinder();
        BookFilesDownloadWorker downloadTask =
                (BookFilesDownloadWorker)serviceBinder.findRunIntf(aTaskId);
        if( null != downloadTask ) { // service is running 
            MHMetadata.BookListEntry bookEntry = new LocalBooks.BookListEntry(aLongBookId);
            downloadTask.stopDownloading(bookEntry);
        }
    }

    /**
     * Each map value must be a String book id, and entries whose setFromPList returns false are
     * skipped. Values come in the map's own order, not by the b0, b1 keys.
     */
    @Override
    public void loadState(Map<Object, Object> aBundle) {
        // simply set all book entries to download
        Collection<Object> vals=aBundle.values();
        Iterator<Object> iter=vals.iterator();
        while( iter.hasNext() ) {
            String bookID = (String)iter.next();
            MHMetadata.BookListEntry testNext = new LocalBooks.BookListEntry(bookID);
            // In this class startDownloading adds nothing and returns false, so what gets queued
            // depends on an override.
            if( testNext.setFromPList() ) startDownloading(testNext);
        }
    }

    /**
     * Writes one key per queued book, b0, b1 and so on in list order, with the book id as value;
     * the lock keeps the list from changing while it is copied.
     */
    @Override
    public void saveState(Map<Object, Object> aBundle) {
        int cntr = 0;
        synchronized (iFiles2Download) {
            for(Iterator<FilesDownloadInfo> iter=iFiles2Download.iterator();iter.hasNext();) {
                FilesDownloadInfo infoNext = iter.next();
                aBundle.put(String.format("b%d", cntr++), infoNext.bookEntry.bookID());
            }
        }
    }

    @Override
    public String scopeId() {
        return null;
    }

    public int booksCount() {
        return iFiles2Download.size();
    }

    /**
     * Linear search by BookListEntry equality, giving -1 when absent. The lock is reentrant, so
     * callers that already hold it, such as stopDownloading, can call this.
     */
    public int bookDownloadingIdx(MHMetadata.BookListEntry aBookEntry) {
        synchronized (iFiles2Download) {
            for(int k=0;k<iFiles2Download.size();k++) {
                FilesDownloadInfo infoNext = iFiles2Download.get(k);
                if( infoNext.bookEntry.equals(aBookEntry) )  {
                    return k;
                }
            }
            return -1;
        }
    }

    public boolean startDownloading(MHMetadata.BookListEntry aBookEntry) {
        return false;
    }

    /**
     * Only marks the entry, and the task thread does the removal and abort in revisitWorkers, so
     * this call does not wait for a running download to end.
     */
    public void stopDownloading(MHMetadata.BookListEntry aBookEntry)
    {
        synchronized (iFiles2Download) {
            int idx = bookDownloadingIdx(aBookEntry);
            if( -1 != idx ) { // found in current list
                 FilesDownloadInfo downloadInfo = iFiles2Download.get(idx);
                 // Bit 2 asks revisitWorkers to drop the book.
                 downloadInfo.bookEntry.iFlags |= 2;
                 // Clearing bits 4 and 0x200 keeps the next pass from starting or queueing the
                 // book again.
                 downloadInfo.bookEntry.iFlags &= ~0x204;
                 // Wakes the task thread if it is sleeping in sleepIfNothing2do, so the removal is
                 // handled at once.
                 iThreadCtrlFlag.wakeup();
            }
        }
    }
    
    /**
     * Loops until cancelled, then saves the book list before aborting workers, so books still
     * downloading are listed for a later resume; stopNnotify comes last.
     */
    @Override
    public void runTask(int aId, MHUtils.MHBundle aArg) throws Exception {
        // Guards against running again after a stop notification has already been sent.
        if( iThreadCtrlFlag.stopNotifySent() ) return; // already stopped
        while( !iThreadCtrlFlag.cancelled() ) {
            // When a pass changed the list and the task is cancelled, the sleep is skipped;
            // otherwise the loop condition ends the run after the wake from stopTask.
            if( revisitWorkers() && iThreadCtrlFlag.cancelled() ) break;
            iThreadCtrlFlag.sleepIfNothing2do();
        }
        MHPersistence.save(this);
        // teardown all file download info objects, do not emit signals
        synchronized (iFiles2Download) {
            Iterator<FilesDownloadInfo> iter = iFiles2Download.iterator();
            while( iter.hasNext() ) {
                FilesDownloadInfo downloadInfo = iter.next();
                abortDownloadFor(downloadInfo);
            }
        }
        iThreadCtrlFlag.stopNnotify();
    }

    /**
     * Cancel must come before wakeup, so that the woken loop sees the cancel and leaves.
     */
    @Override
    public boolean stopTask() {
        iThreadCtrlFlag.cancel();
        iThreadCtrlFlag.wakeup();
        return super.stopTask();
    }

    /**
     * Loads persisted state into this task, and reports it as resumable only if at least one book
     * is then queued.
     */
    @Override
    public boolean canResumeTask() {
        MHPersistence.load(this);
        return booksCount()>0;
    }

    /**
     * Books with no file in progress are left untouched. The 0x80 bit is set only for the length
     * of the abort call, and the file's worker reference is cleared afterwards;
     * currentlyDownloading itself stays set.
     */
    private void abortDownloadFor(FilesDownloadInfo downloadInfo) {
        if( null != downloadInfo.currentlyDownloading ) {
            // this only for current file
            MHMetadata.BookListEntry bookEntry = downloadInfo.bookEntry;
            // mark entry as aborting while the worker is stopped
            bookEntry.iFlags |= 0x80;
            downloadInfo.currentlyDownloading.downloadWorker.abort();
            bookEntry.iFlags &= ~0x80;
            downloadInfo.currentlyDownloading.downloadWorker = null;
        }
    }

    protected MHHttpDownloadWorker initWorkerFor(FilesDownloadInfo aVInfo,
        MHMetadata.MHFileDownloadInfo fileInfo)
    {
        return null;
    }
    
    /**
     * Returns the started worker, or null when the book has no file left, which revisitWorkers
     * takes to mean the book is complete.
     */
    private MHHttpDownloadWorker initNStartWorkerFor(FilesDownloadInfo aVInfo) {
        MHHttpDownloadWorker downloadWorker = null;
        if( 0 != aVInfo.files2Download.size() ) {
            MHMetadata.MHFileDownloadInfo firstFileInfo = aVInfo.files2Download.get(0);
            // currentlyDownloading still pointing at the head means that file's download has
            // finished, so the head is counted as downloaded and dropped.
            if( aVInfo.currentlyDownloading == firstFileInfo ) {
                // previous file done, move on to the next one
                aVInfo.iDownloadedSoFar += aVInfo.iCurrentDownloadSize;
                aVInfo.currentlyDownloading = null;
                aVInfo.files2Download.removeElementAt(0);
                if( 0 == aVInfo.files2Download.size() ) return null; // finished downloading
                firstFileInfo = aVInfo.files2Download.get(0);
            }
            //prepare file size info, if we have multiple files
            if( 0 == aVInfo.iDownloadSize ) {
                // Runs once per book, while iDownloadSize is 0: sums the remaining file sizes and
                // treats the rest of iSize as already loaded. For example, iSize 1000 with files
                // of 300 and 200 left gives iDownloadSize 500 and iDownloadedSoFar 500.
                for(Iterator<MHMetadata.MHFileDownloadInfo> iter=aVInfo.files2Download.iterator();iter.hasNext();) {
                    aVInfo.iDownloadSize += iter.next().size;
                }
                ///from files that already loaded
                aVInfo.iDownloadedSoFar = aVInfo.iSize - aVInfo.iDownloadSize;
            }
            downloadWorker = initWorkerFor(aVInfo,firstFileInfo);
            // Set before start, so that observer callbacks read the file now in progress.
            aVInfo.currentlyDownloading = firstFileInfo;
            downloadWorker.start(new FileDownloadObserver(aVInfo,this));
            firstFileInfo.downloadWorker = downloadWorker;
            // The observer reads the book entry through the file info to set bit 8 on the first
            // progress report.
            firstFileInfo.bookEntry = aVInfo.bookEntry;
        }
        return downloadWorker;
    }
    
    /* overrides : */
    
    protected void setHasfiles2DownloadFlagFor(FilesDownloadInfo aDownloadInfo) {
    }
    
    protected void allFilesDownloadedSignal(Object aData) {
        
    }
    
    protected void startQueuingSignal(Object aData) { 
    }
    
    protected void startDownloadSignal(Object aInfo) { 
    }
    
    protected void progressDownloadSignal(Object aInfo) { 
    }
    
    protected void finishedDownloadSignal(Object aInfo) {
    }
    
    /**
     * Runs one pass over the list under its lock and returns true when any book was removed or had
     * a file started. Removal decrements ndx so that the element sliding into that slot is still
     * visited. For example, with five books flagged 4, indexes 0 to 2 start and 3 and 4 are queued
     * with 0x200, keeping bit 4; once index 1 is removed, book 3 slides to index 2 and starts in
     * that same pass.
     */
    protected boolean revisitWorkers() {
        Vector<FilesDownloadInfo> downloadersVector = new Vector<FilesDownloadInfo>();
        boolean bookWasDeleted = false;
        synchronized (iFiles2Download) {
            int ndx = 0;
            while( ndx < iFiles2Download.size() ) {
                FilesDownloadInfo downloadInfo = iFiles2Download.get(ndx);
                MHMetadata.BookListEntry bookEntry = downloadInfo.bookEntry;
                // process book flags
                if( 0 != (bookEntry.iFlags&2) ) {
                    MHUtils.MHLog.i(getClass().getSimpleName(), "removing book");
                    // check if currently downloading, if so abort later outside the lock
                    if( null != downloadInfo.currentlyDownloading ) {
                        // Aborting a running worker is deferred until the lock is released, in the
                        // loop below.
                        downloadersVector.add(downloadInfo);
                    }else{
                        // Clears 0x20420e, which covers bits 2, 4, 8 and 0x200 among others,
                        // before the completion hooks run.
                        bookEntry.iFlags &= ~0x20420e;
                        setHasfiles2DownloadFlagFor(downloadInfo);
                        allFilesDownloadedSignal(bookEntry);
                    }
                    iFiles2Download.removeElementAt(ndx--); // discard booklist entry
                    bookWasDeleted = true;
                }else if( 0 != (bookEntry.iFlags&4) ) {
                    MHUtils.MHLog.i(getClass().getSimpleName(), "add book2download");
                    // Position, not a count of running workers, sets the limit; queued books keep
                    // bit 4 and are retried on every pass.
                    if( ndx >= MAX_PARALLER_DOWNLOADS ) {
                        bookEntry.iFlags |= 0x200;
                        startQueuingSignal(bookEntry);
                    }else {
                        bookEntry.iFlags &= ~0x200;
                        // A null result means every file of the book is done, so the book leaves
                        // the list here.
                        if( null == initNStartWorkerFor(downloadInfo) ) {
                            bookEntry.iFlags &= ~0x20420e;
                            setHasfiles2DownloadFlagFor(downloadInfo);
                            allFilesDownloadedSignal(bookEntry);
                            iFiles2Download.removeElementAt(ndx--);
                        }else {
                            startDownloadSignal(downloadInfo.currentlyDownloading);
                        }
                        // Bit 4 is cleared only for books that were started, so a finished file
                        // must set it again through dwnlOnDone.
                        bookEntry.iFlags &= ~4;
                        bookWasDeleted = true;
                    }
                }
                ndx++;
            }
            // Called on every pass that ends with an empty list, not only on the pass that emptied
            // it.
            if( 0 == iFiles2Download.size() ) {/*no active books now */
                signalFinished();
            }
        }
        // to prevent dead lock with above
        for(Iterator<FilesDownloadInfo> iter=downloadersVector.iterator();iter.hasNext();) {
            // Entries here are already out of the list, so these hooks run without the lock.
            FilesDownloadInfo download = iter.next();
            abortDownloadFor(download);
            download.bookEntry.iFlags &= ~0x20420e;
            setHasfiles2DownloadFlagFor(download);
            allFilesDownloadedSignal(download.bookEntry);
            MHUtils.MHLog.i("bookFilesDwnl", "iDownloadWorker).abort()");
        }
        return bookWasDeleted;
    }

    protected void onDownloadDone(FilesDownloadInfo aDownloadInfo) {
    }

    /**
     * Per-book download state owned by the task: sizes track the head file and the book total, and
     * progress callbacks update them.
     */
    protected class FilesDownloadInfo {
        MHMetadata.BookListEntry bookEntry;
        Vector<MHMetadata.MHFileDownloadInfo> files2Download;
        
        //active file downloading while other files in queue
        MHMetadata.MHFileDownloadInfo currentlyDownloading;//ref
        /**
         * Book total, which grows or shrinks when a file's reported length differs from its
         * declared size.
         */
        long iSize;// initial total
        
        long iDownloadedSoFar; // to calc percents
        long iCurrentDownloadSize; // just current file
        long iCurrentDownloadedSize;//just current file
        
        /**
         * Sum of the sizes left at first start; 0 means it is not yet computed.
         */
        long iDownloadSize;
        
        public FilesDownloadInfo(MHMetadata.BookListEntry aBookEntry, Vector<MHMetadata.MHFileDownloadInfo> aFiles) {
            bookEntry = aBookEntry;
            files2Download = aFiles;
            iDownloadSize = 0; iDownloadedSoFar = 0; iCurrentDownloadSize = 0; iCurrentDownloadedSize = 0;
            
        }
        
        /**
         * Two infos are equal when their book entries are equal.
         */
        @Override
        public boolean equals(Object o) {
            FilesDownloadInfo next = (FilesDownloadInfo)o;
            return next.bookEntry.equals(this.bookEntry);
        }
    }
    
    /**
     * Receives callbacks from one file's worker and turns them into flags on the book, waking the
     * task so that revisitWorkers acts on them.
     */
    public class FileDownloadObserver implements MHHttpDownloadWorker.HttpDownloadWorkerIntf
    {
        FilesDownloadInfo iDownloadInfo;
        BookFilesDownloadWorker iDownloadTask;
        
        public FileDownloadObserver(FilesDownloadInfo aVInfo, BookFilesDownloadWorker aDownload) {
            iDownloadInfo = aVInfo;
            iDownloadTask = aDownload;
        }

        @Override
        public void dwnlOnException(Exception e) {
            // stop downloading procedure
            iDownloadTask.displayBubbleViaCallback(e.getLocalizedMessage());
            iDownloadTask.finishedDownloadSignal(iDownloadInfo.currentlyDownloading);
            // Bit 2 makes the next revisitWorkers pass remove this entry on the worker thread, so the
            // failed file is not taken for a finished one.
            iDownloadInfo.bookEntry.iFlags |= 2;
            iDownloadTask.wakeup(); // will process errors in next iteration
        }

        @Override
        public void dwnlOnDone() {
            // Reads the head file, which initNStartWorkerFor set before starting this worker.
            MHMetadata.MHFileDownloadInfo currentlyDownloading = iDownloadInfo.currentlyDownloading;
            String dwlTmpFile = currentlyDownloading.downloadWorker.dstFile();
            // With a timestamp, both time arguments of setLastAccessGmt for the downloaded file
            // come from the timestamp as converted by timeIntervalSince1970.
            if( null != currentlyDownloading.timestamp ) {
                long stampInGMT = MHUtils.MHDate.timeIntervalSince1970(currentlyDownloading.timestamp);
                MHSystem.MHFile.setLastAccessGmt(stampInGMT, stampInGMT, dwlTmpFile);
            }
            //downloading successfully finished
            iDownloadTask.onDownloadDone(iDownloadInfo);
            iDownloadTask.finishedDownloadSignal(iDownloadInfo.currentlyDownloading);
            // Bit 4 makes the next pass call initNStartWorkerFor, which drops this file and either
            // starts the next one or removes the book.
            iDownloadInfo.bookEntry.iFlags |= 4;
            iDownloadTask.wakeup(); // triger other activites
        }

        @Override
        public void dwnlReportProgress(long aLength, long aDownloaded,
            long aBytesPerSec)
        {
            MHMetadata.MHFileDownloadInfo currentlyDownloading = iDownloadInfo.currentlyDownloading;
            //update length, could be changed, etc.
            if( currentlyDownloading.downloadedSize == 0 ) {
                // Runs on the first report while downloadedSize is 0, taking the length in Kb plus
                // one, e.g. 5000 bytes gives 5.
                iDownloadInfo.iCurrentDownloadSize = (aLength/1024 +1);
                // If the declared size was 4 and 5 was reported, both the remaining and total book
                // sizes grow by 1, and the file's downloadSize carries the new book total.
                long adjustment = iDownloadInfo.iCurrentDownloadSize - currentlyDownloading.size;
                iDownloadInfo.iDownloadSize += adjustment;
                iDownloadInfo.iSize += adjustment;
                currentlyDownloading.downloadSize = iDownloadInfo.iSize;
                currentlyDownloading.bookEntry.iFlags |= 8;
            }
            // Same conversion, e.g. 2048 bytes downloaded gives 3; downloadedSize then holds the
            // book-wide progress, earlier files included.
            iDownloadInfo.iCurrentDownloadedSize = (aDownloaded/1024 +1); // in Kb
            currentlyDownloading.downloadedSize = iDownloadInfo.iDownloadedSoFar + iDownloadInfo.iCurrentDownloadedSize;
            iDownloadTask.progressDownloadSignal(currentlyDownloading);
        }

    }
}
