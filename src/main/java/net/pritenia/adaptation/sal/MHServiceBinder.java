/*
 * findRunIntf and setRunIntf guard the table with this instance's lock, which MHBackgroundService
 * also takes so it can check and remove a task in one step. A task reports to the app by posting
 * signals through its MHHandler, so the app sees them on the main thread.
 */
package net.pritenia.adaptation.sal;

import java.util.HashMap;

import net.pritenia.adaptation.elements.MHUtils;

// The table of background tasks by id, shared by the app and MHBackgroundService.
public class MHServiceBinder {

	/**
	 * Signal number for a bubble message; the data is the text.
	 */
	public static final int SIGNAL_BUBBLE = -1;

	private final HashMap<Integer, MHRunServiceWithCallback> iTasks = new HashMap<Integer, MHRunServiceWithCallback>();

	public synchronized MHRunServiceWithCallback findRunIntf(int aId) {
		return iTasks.get(aId);
	}

	// null removes the task
	public synchronized void setRunIntf(int aId, MHRunServiceWithCallback aTask) {
		if( aTask == null ) iTasks.remove(aId);
		else iTasks.put(aId, aTask);
	}

	// A task run by the service on its own thread; it reports to iCallback.
	public static abstract class MHRunServiceWithCallback {
		protected MHUtils.MHThreadCtrlFlag iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		protected MHSystem.MHHandler iCallback;
		protected int iSignalFinished;

		public MHRunServiceWithCallback(MHSystem.MHHandler aCallback, int aSignalFinished) {
			iCallback = aCallback;
			iSignalFinished = aSignalFinished;
		}

		public abstract void runTask(int aId, MHUtils.MHBundle aArg) throws Exception;

		public boolean stopTask() {
			// Only sets the cancel flag; runTask must poll iThreadCtrlFlag to stop.
			iThreadCtrlFlag.cancel();
			return true;
		}

		public boolean canResumeTask() {
			return false;
		}

		public void wakeup() {
			iThreadCtrlFlag.wakeup();
		}

		public void signalFinished() {
			// The task itself is the signal's data, so the receiver can tell which task finished.
			signal(iSignalFinished, this);
		}

		public void displayBubbleViaCallback(String aText) {
			signal(SIGNAL_BUBBLE, aText);
		}

		protected void signal(int aSignal, Object aData) {
			if( iCallback != null ) iCallback.signal(aSignal, aData);
		}
	}
}
