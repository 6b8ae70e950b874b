/*
 * Interfaces that tie screens to their logic: a binder controls a screen's views, and
 * MHContextMenuIntf receives the context-menu callbacks that an MHViewActivity forwards.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MHuiHandlers {

	// marker for the interface a binder reports to (each binder casts it to its own)
	public interface MHUIintf {}

	// ties a screen's views to its data
	public static abstract class MHUIBinder {
		public abstract void setTitle(Activity aView, String aTitle);
		public abstract void resume();
		public abstract void destroy();
	}

	/**
	 * Context-menu callbacks, forwarded by MHViewActivity. onContextMenuItem(position, menuId) is
	 * the direct path, used when the menu is shown as a quick action.
	 */
	public interface MHContextMenuIntf {
		void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
		/**
		 * Takes plain ints because the quick action's add returns no MenuItem that could be passed
		 * to onContextItemSelected.
		 */
		void onContextMenuItem(int position, int menuId);
		boolean onContextItemSelected(MenuItem item);
		void onContextMenuClosed(Menu menu);
	}
}
