/*
 * Static entry points to the platform, all resting on the context that init stores; settings, the
 * device id and resource lookups go through it. MHResources answers from its own table first and
 * from the Android resources otherwise, MHHandler delivers signals on the main thread, and MHFile
 * sets file times.
 */
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

// Access to the platform: the application context, settings, resources, handler and files.
public class MHSystem {

	private static Context iContext;
	private static String iDeviceUUID;

	public static void init(Context aCtx) {
		// init must run before any other call here, or context() returns null. Keeping the
		// application context means no activity is held here.
		iContext = aCtx.getApplicationContext();
	}

	public static Context context() {
		return iContext;
	}

	public static SharedPreferences settings() {
		return context().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	// Made once and kept in the settings; synchronized as any thread may ask.
	public static synchronized String deviceUUID() {
		if( iDeviceUUID == null ) {
			SharedPreferences prefs = settings();
			String uuid = prefs.getString("device_uuid", null);
			if( uuid == null ) {
				uuid = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString("device_uuid", uuid).commit();
			}
			iDeviceUUID = uuid;
		}
		return iDeviceUUID;
	}

	public static class MHResources {
		private static final MHResources iInstance = new MHResources();
		// own strings/objects by small id, looked up before the Android resources
		private final HashMap<Integer, Object> iTable = new HashMap<Integer, Object>();

		private MHResources() {
			iTable.put(43, "Key");
			iTable.put(54, "Please confirm");
			iTable.put(125, "Email");
		}

		public static MHResources get() {
			return iInstance;
		}

		public void setObject(Object aObj, int aId) {
			synchronized (iTable) { iTable.put(aId, aObj); }
		}

		public String getString(int aId) {
			Object obj;
			synchronized (iTable) { obj = iTable.get(aId); }
			// An id missing from the table is taken as an Android string resource id, which the
			// platform either resolves or throws for.
			return obj != null ? obj.toString() : context().getString(aId);
		}

		public Drawable getImage(int aId) {
			return context().getDrawable(aId);
		}

		public static String urlPath(String aAssetPath) {
			return "file:///android_asset/" + aAssetPath;
		}
	}

	// Tasks post their signals here; it runs on the main thread.
	public static abstract class MHHandler extends Handler {
		public MHHandler() {
			super(Looper.getMainLooper());
		}

		public void signal(int aSignal, Object aData) {
			// The signal becomes the message's what and the data its obj, for the subclass's
			// handleMessage.
			obtainMessage(aSignal, aData).sendToTarget();
		}
	}

	public static class MHFile {
		// Times in seconds since 1970; false when the file is missing or the times cannot be set.
		public static boolean setLastAccessGmt(long aAccessGmt, long aModifiedGmt, String aPath) {
			try {
				// setTimes takes modified, access, creation, so the arguments are swapped to
				// match, and null keeps the creation time. Seconds × 1000 gives milliseconds, so
				// 1000 s becomes 1000000 ms.
				Files.getFileAttributeView(new File(aPath).toPath(), BasicFileAttributeView.class)
					.setTimes(FileTime.fromMillis(aModifiedGmt * 1000L), FileTime.fromMillis(aAccessGmt * 1000L), null);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
