/*
 * Lets menu-building code written for ContextMenu fill a QuickAction popup: add(..) turns each
 * item into an action item, clear, size and close map onto the popup, and the rest of Menu does
 * nothing. The caller fills the popup, may store what the items act on with setUserInfo, takes the
 * anchor's screen rectangle from calculateAnchorRectFrom and shows the popup with show(..).
 */
package net.pritenia.adaptation.uial.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.londatiga.android.QuickAction;

/**
 * A quick action filled through the ContextMenu interface, so the code that builds a context
 * menu can build the popup as well. Items are not exposed as MenuItem: add(..) returns null and
 * a tap is reported through the QuickAction listener.
 */
public class MHQuickActionAsContextMenu extends QuickAction implements ContextMenu {

	protected Object iUserInfo = null; // what the caller needs to act on the tapped item

	public MHQuickActionAsContextMenu(Context aCtx) {
		super(aCtx);
	}

	// a touch outside the popup dismisses it
	public void startInterceptingTouch() {
		setDismissOnOutsideTouch(true);
	}

	public boolean isVisible() { return isShowing(); }

	public void setUserInfo(Object aInfo) { iUserInfo = aInfo; }

	public Object getUserInfo() { return iUserInfo; }

	// the anchor's rectangle on screen
	public Rect calculateAnchorRectFrom(View aAnchor) {
		int[] loc = new int[2];
		aAnchor.getLocationOnScreen(loc);
		// Screen coordinates: an 80 x 40 view at screen (10, 300) gives left 10, top 300, right
		// 90, bottom 340, which is the form show takes.
		return new Rect(loc[0], loc[1], loc[0] + aAnchor.getWidth(), loc[1] + aAnchor.getHeight());
	}

	/**
	 * Shows the items at aAnchorRect (screen coordinates) in aParent's window: below the rectangle
	 * when aDirection is 1, above it otherwise.
	 */
	public void show(Rect aAnchorRect, View aParent, int aDirection) {
		int[] win = new int[2];
		// The root view's screen origin is subtracted from the anchor, converting it to aParent's
		// window.
		aParent.getRootView().getLocationOnScreen(win);
		int y = aAnchorRect.bottom;
		if(aDirection != 1) {
			// Placing the popup above the anchor needs its height first, so iTrack is measured
			// unconstrained. For example, anchor top 400 and a measured height of 120 give y 280,
			// and a window origin at screen y 50 then makes it 230.
			iTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			y = aAnchorRect.top - iTrack.getMeasuredHeight();
		}
		showAt(aParent, aAnchorRect.left - win[0], y - win[1]);
	}

	// order is taken as the drawable id of the item's icon when non-zero
	@Override
	public MenuItem add(int aGroupId, int aItemId, int aOrder, CharSequence aTitle) {
		// Order 0 gives an item with no icon; any other value must be a drawable resource id,
		// since Context.getDrawable throws for an unknown one. The group id is ignored.
		Drawable icon = aOrder != 0 ? iContext.getDrawable(aOrder) : null;
		addActionItem(aItemId, aTitle, icon);
		// Returns null, so callers must not chain calls on the returned item.
		return null;
	}

	@Override
	public MenuItem add(int aGroupId, int aItemId, int aOrder, int aTitleRes) {
		return add(aGroupId, aItemId, aOrder, iContext.getString(aTitleRes));
	}

	/**
	 * NONE is 0, so these overloads add an item with id 0 and no icon, and items added this way
	 * cannot be told apart by id.
	 */
	@Override
	public MenuItem add(CharSequence aTitle) { return add(NONE, NONE, NONE, aTitle); }

	@Override
	public MenuItem add(int aTitleRes) { return add(NONE, NONE, NONE, aTitleRes); }

	@Override
	public void clear() { removeAllActionItems(); }

	@Override
	public boolean hasVisibleItems() { return getActionItemCount() > 0; }

	@Override
	public int size() { return getActionItemCount(); }

	@Override
	public void close() { dismiss(); }

	// the rest of ContextMenu / Menu is not used with a quick action
	@Override public ContextMenu setHeaderTitle(int aTitleRes) { return this; }
	/**
	 * Header calls return this so that chained calls keep working, yet they change nothing.
	 */
	@Override public ContextMenu setHeaderTitle(CharSequence aTitle) { return this; }
	@Override public ContextMenu setHeaderIcon(int aIconRes) { return this; }
	@Override public ContextMenu setHeaderIcon(Drawable aIcon) { return this; }
	@Override public ContextMenu setHeaderView(View aView) { return this; }
	@Override public void clearHeader() {}
	/**
	 * Sub-menus are not supported, and callers get null.
	 */
	@Override public SubMenu addSubMenu(CharSequence aTitle) { return null; }
	@Override public SubMenu addSubMenu(int aTitleRes) { return null; }
	@Override public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, CharSequence aTitle) { return null; }
	@Override public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, int aTitleRes) { return null; }
	@Override public int addIntentOptions(int aGroupId, int aItemId, int aOrder, ComponentName aCaller, Intent[] aSpecifics, Intent aIntent, int aFlags, MenuItem[] aOutSpecificItems) { return 0; }
	@Override public void removeItem(int aId) {}
	@Override public void removeGroup(int aGroupId) {}
	@Override public void setGroupCheckable(int aGroup, boolean aCheckable, boolean aExclusive) {}
	@Override public void setGroupVisible(int aGroup, boolean aVisible) {}
	@Override public void setGroupEnabled(int aGroup, boolean aEnabled) {}
	@Override public MenuItem findItem(int aId) { return null; }
	@Override public MenuItem getItem(int aIndex) { return null; }
	@Override public boolean performShortcut(int aKeyCode, KeyEvent aEvent, int aFlags) { return false; }
	@Override public boolean isShortcutKey(int aKeyCode, KeyEvent aEvent) { return false; }
	@Override public boolean performIdentifierAction(int aId, int aFlags) { return false; }
	@Override public void setQwertyMode(boolean aIsQwerty) {}
}
