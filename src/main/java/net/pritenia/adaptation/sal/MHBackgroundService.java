/*
 * The app registers a task in the shared MHServiceBinder under an id and calls
 * MHLauncher.startTask. onStartCommand then looks the task up and runs it on a new thread, once
 * per task instance. When a task ends, taskEnded drops it from the binder and from the running
 * set, and the service stops itself once that set is empty.
 */
package net.pritenia.adaptation.sal;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.pritenia.adaptation.elements.MHUtils;

// Runs the tasks registered in the binder, each on its own thread; stops itself when none is left.
public class MHBackgroundService extends Service {

	public static final String EXTRA_TASK_ID = "taskId";

	public static class MHLauncher {
		/**
		 * There is one binder for the whole process, so the app and the service see the same task
		 * table.
		 */
		private static final MHServiceBinder iServiceBinder = new MHServiceBinder();

		public static MHServiceBinder serviceBinder() {
			return iServiceBinder;
		}

		public static void startTask(int aId) {
			Context ctx = MHSystem.context();
			Intent intent = new Intent(ctx, MHBackgroundService.class);
			intent.putExtra(EXTRA_TASK_ID, aId);
			ctx.startService(intent);
		}
	}

	// tasks running here (by identity), guarded by this
	private final IdentityHashMap<MHServiceBinder.MHRunServiceWithCallback, Integer> iRunning =
		new IdentityHashMap<MHServiceBinder.MHRunServiceWithCallback, Integer>();
	private int iLastStartId;

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		synchronized (this) {
			// stopSelf(int) only stops the service when given the latest start id, so keeping that
			// id lets a later start command keep the service alive.
			iLastStartId = aStartId;
			if( aIntent != null && aIntent.hasExtra(EXTRA_TASK_ID) ) {
				int id = aIntent.getIntExtra(EXTRA_TASK_ID, 0);
				MHServiceBinder.MHRunServiceWithCallback task = MHLauncher.serviceBinder().findRunIntf(id);
				// A second start for a task already running starts no second thread, and an
				// unknown id starts nothing.
				if( task != null && !iRunning.containsKey(task) ) {
					iRunning.put(task, id);
					startThreadFor(id, task);
				}
			}
			if( iRunning.isEmpty() ) stopSelf(aStartId);
		}
		// The system does not restart the service if it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		ArrayList<MHServiceBinder.MHRunServiceWithCallback> running;
		// The set is copied under the lock so that stopTask runs without holding it. stopTask only
		// cancels, so the threads may run on after destroy.
		synchronized (this) { running = new ArrayList<MHServiceBinder.MHRunServiceWithCallback>(iRunning.keySet()); }
		for( MHServiceBinder.MHRunServiceWithCallback task : running ) task.stopTask();
		super.onDestroy();
	}

	private void startThreadFor(final int aId, final MHServiceBinder.MHRunServiceWithCallback aTask) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					aTask.runTask(aId, new MHUtils.MHBundle());
				} catch (Exception e) {
					MHUtils.MHLog.i("MHBackgroundService", "task " + aId + " failed: " + e);
				} finally {
					taskEnded(aId, aTask);
				}
			}
		}, "MHTask-" + aId).start();
	}

	private void taskEnded(int aId, MHServiceBinder.MHRunServiceWithCallback aTask) {
		MHServiceBinder binder = MHLauncher.serviceBinder();
		// unregister only when no other task took its place
		synchronized (binder) {
			if( binder.findRunIntf(aId) == aTask ) binder.setRunIntf(aId, null);
		}
		synchronized (this) {
			iRunning.remove(aTask);
			if( iRunning.isEmpty() ) stopSelf(iLastStartId);
		}
	}
}
