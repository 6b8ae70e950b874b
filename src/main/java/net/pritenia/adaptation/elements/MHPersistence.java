/*
 * Saves and restores an object's state through a properties file in the app's files directory.
 * save asks the object to fill a map and writes it; load reads the file back and hands the map to
 * loadState. The file name comes from scopeId, or from the class name when scopeId is null.
 */
package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import net.pritenia.adaptation.sal.MHSystem;

// keeps a state map in a file of the app's, one file per scope
public class MHPersistence {

	public interface MHPersistenceIntf {
		void loadState(Map<Object, Object> aBundle);
		void saveState(Map<Object, Object> aBundle);
		String scopeId();
	}

	private static File stateFile(MHPersistenceIntf aIntf) {
		String scope = aIntf.scopeId() != null ? aIntf.scopeId() : aIntf.getClass().getName();
		return new File(MHSystem.context().getFilesDir(), scope + ".state");
	}

	// a missing or unreadable file loads nothing
	public static void load(MHPersistenceIntf aIntf) {
		File file = stateFile(aIntf);
		if (!file.isFile()) return;
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Values come back as Strings, whatever type was saved.
			props.load(in);
		} catch (IOException e) {
			return;
		} finally {
			MHUtils.closeNignoreException(in);
		}
		aIntf.loadState(props);
	}

	public static void save(MHPersistenceIntf aIntf) {
		Properties props = new Properties();
		// saveState must put only String keys and values, because Properties.store requires them.
		aIntf.saveState(props);
		File file = stateFile(aIntf);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.store(out, null);
		} catch (IOException e) {
		} finally {
			MHUtils.closeNignoreException(out);
		}
	}
}
