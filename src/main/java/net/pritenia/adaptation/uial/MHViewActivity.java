/*
 * An Activity whose context-menu callbacks can be handed to another object, and which holds the
 * popup shown over it.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

public class MHViewActivity extends Activity {

	protected MHuiHandlers.MHContextMenuIntf iContextMenuIntf = null;
	protected PopupWindow iPopoverController = null; // the popup a binder is showing over this activity, if any

	public Context getContext() { return this; }

	// context-menu callbacks go to aIntf; with null they go to Activity again
	public void bindContextMenuIntf(MHuiHandlers.MHContextMenuIntf aIntf) {
		iContextMenuIntf = aIntf;
	}

	public PopupWindow getPopoverController() { return iPopoverController; }

	public void setPopoverController(PopupWindow aPopup) {
		// Only stored; the activity neither shows nor dismisses it.
		iPopoverController = aPopup;
	}

	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
		// Creation, selection and closing all go to the same bound object, so a binder bound
		// before the menu opens should stay bound until it closes.
		if(iContextMenuIntf != null) iContextMenuIntf.onCreateContextMenu(aMenu, aView, aMenuInfo);
		else super.onCreateContextMenu(aMenu, aView, aMenuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The bound object's answer is returned as is, so it decides whether the selection was
		// handled.
		if(iContextMenuIntf != null) return iContextMenuIntf.onContextItemSelected(aItem);
		return super.onContextItemSelected(aItem);
	}

	@Override
	public void onContextMenuClosed(Menu aMenu) {
		if(iContextMenuIntf != null) iContextMenuIntf.onContextMenuClosed(aMenu);
		else super.onContextMenuClosed(aMenu);
	}
}
