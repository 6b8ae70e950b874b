// Small stand-in for the QuickAction popup library (com.londatiga.android; not served by any registry), written for
// this project. It covers only what the app uses: a PopupWindow holding a vertical list of action items (icon and
// title), built in code. A tap on an item dismisses the popup and reports (source, position, action id) to the listener.
package com.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onActionItemSelected(QuickAction source, int pos, int actionId);
	}

	protected Context iContext;
	protected LinearLayout iTrack;   // the item views, top to bottom
	protected PopupWindow iWindow;
	protected OnActionItemClickListener iListener = null;

	public QuickAction(Context aCtx) {
		iContext = aCtx;
		iTrack = new LinearLayout(aCtx);
		iTrack.setOrientation(LinearLayout.VERTICAL);
		iWindow = new PopupWindow(iTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		iWindow.setBackgroundDrawable(new ColorDrawable(0xF0303030));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener aL) {
		iListener = aL;
	}

	// appends an item: a clickable TextView with aTitle and aIcon (may be null) on its left
	public void addActionItem(final int aActionId, CharSequence aTitle, Drawable aIcon) {
		final int pos = iTrack.getChildCount();
		int pad = (int)(10 * iContext.getResources().getDisplayMetrics().density);
		TextView item = new TextView(iContext);
		item.setText(aTitle);
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(pad, pad, pad, pad);
		item.setCompoundDrawablesWithIntrinsicBounds(aIcon, null, null, null);
		item.setCompoundDrawablePadding(pad);
		item.setClickable(true);
		item.setOnClickListener(aV -> {
			dismiss();
			if(iListener != null) iListener.onActionItemSelected(QuickAction.this, pos, aActionId);
		});
		iTrack.addView(item);
	}

	public void removeAllActionItems() { iTrack.removeAllViews(); }

	public int getActionItemCount() { return iTrack.getChildCount(); }

	// with true, a touch outside the popup dismisses it
	public void setDismissOnOutsideTouch(boolean aDismiss) {
		iWindow.setOutsideTouchable(aDismiss);
	}

	// shows the popup with its top left corner at (aX, aY) in aParent's window
	public void showAt(View aParent, int aX, int aY) {
		iWindow.showAtLocation(aParent, Gravity.NO_GRAVITY, aX, aY);
	}

	public boolean isShowing() { return iWindow.isShowing(); }

	public void dismiss() { iWindow.dismiss(); }
}
