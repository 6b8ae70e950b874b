/*
 * Shows a list of book entries in an Android ListView, along with header controls (a search view,
 * a segment control, and refresh and search buttons), a per-row action menu, confirmation dialogs
 * and a book-info popup. The owner, reached through MHBooksListUIbinderIntf, supplies the
 * empty-list rows, menu entries and confirmation questions, and it receives the chosen commands.
 * bgSetBooksList copies a vector into iBooksList, which BookListAdapter reads to build rows.
 * bgRefresh redraws single rows or their progress bars in place. A long press goes through
 * onActionMenu, onCreateContextMenu, onContextMenuItem and an optional Confirmation dialog before
 * reaching the owner's onBookSelected. bindTo must run before resume, because resume uses
 * iUIBinder, which bindCommon creates.
 */
package net.pritenia.adaptation.uial.binders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.londatiga.android.QuickAction;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

/**
 * Registers itself with the view as the context-menu handler, so menu creation and selection
 * arrive here. Most methods assume bindCommon has already filled iView, iQuickAction and
 * iUIBinder.
 */
public class MHBooksListUIbinder extends MHuiHandlers.MHUIBinder implements MHuiHandlers.MHContextMenuIntf {

	/**
	 * Callbacks into the owning screen: it decides which rows appear when the list is empty, which
	 * menu entries exist, which actions need a question first, and whether the filter bar shows.
	 * It also receives every chosen command.
	 */
	public interface MHBooksListUIbinderIntf  extends MHuiHandlers.MHUIintf {
		boolean shouldShowListFilterView();
		void onCommand(int aCmd, Object param);
		boolean onBookSelected(int aItem, MHMetadata.BookListEntry aBookEntry);
		int viewId();	
		Vector<MHTableRow> getRows2DisplayWhenListIsEmpty();
		/**
		 * The index goes in through item[0] and the icon comes back through iconId[0];
		 * onCreateContextMenu keeps asking until this returns null.
		 */
		String getMenuEntryTextNIcon(int[] item, MHMetadata.BookListEntry aBook, int[] iconId);
		String getConfirmationQuestionFor(int aItem, MHMetadata.BookListEntry aBook);
		Activity getTabActivity();
		boolean allowCommand(int flag); 
	}

	
	/**
	 * A placeholder row that replaces book rows while the list is empty. When iText is null, the
	 * detail text moves to the separate no-books column if the layout has one.
	 */
	public static class MHTableRow {
		String iText;
		String iDetailedText;
		public MHTableRow(String aText, String aDetailedText) {
			iText = aText;
			iDetailedText = aDetailedText;
		}
	};
	
	/**
	 * SEARCH_VISIBLE and SEGMENT_VISIBLE are bits OR-ed into iSearchSegmentVisibility.
	 * SEGMENT_DISABLED is compared by equality, but it still has bit 0x01 set and bit 0x02 clear,
	 * so resume's bit tests read it as search shown and segment hidden.
	 */
	protected static final int SEARCH_VISIBLE =0x01;
	protected static final int SEGMENT_VISIBLE = 1<<1;
	protected static final int SEGMENT_DISABLED = 0xFF01;
	protected static final int SEGMENT_UNDEFINED = 0;
	
	
	protected SearchView iSearchView ;
	protected SegmentedRadioGroup iSegmentControl;
	protected ImageButton iRefreshPurchases;
	protected ImageView iIcon;
	protected TextView iTitleView;
	protected ImageButton iSearchButton;
	/**
	 * Remembers which filter controls were visible when resume hid them, so a later resume can
	 * restore the same combination.
	 */
	protected int iSearchSegmentVisibility;
	/**
	 * A private copy made in bgSetBooksList; every element is cast to BookListEntry when read, and
	 * null means no list yet.
	 */
	protected Vector<Object> iBooksList;
	MHBooksListUIbinderIntf iMHBooksListUIbinderIntf;
	/**
	 * getCount rewrites this on every call: it holds the owner's rows while the list is empty and
	 * is null otherwise. getView reads it right after.
	 */
	protected Vector<MHTableRow> iRowsWhenListEmpty;
	protected MHViewActivity iView = null; 
	public UIBinderIntf iUIBinder = null;
	MHQuickActionAsContextMenu iQuickAction; // collection of actions (icon and text) displayed in a popup, used as the context menu

	/**
	 * Finds the title view in the tab activity on the first call and caches it. Nothing happens
	 * when the owner has no tab activity. bgSetBooksList calls this with null arguments.
	 */
	@Override
	public void setTitle(Activity view, String aTitle) {
		Activity act = iMHBooksListUIbinderIntf.getTabActivity();
		if(act != null) {
			if(iTitleView == null) {
				iTitleView = (TextView)act.findViewById(R.id.titleText);
			}
			iTitleView.setText("Installed");
		}
		
	}
	
	/**
	 * The argument must really be an MHBooksListUIbinderIntf, or the cast throws. The
	 * search/segment state starts as segment-visible when the store allows advanced search, and as
	 * disabled otherwise.
	 */
	public MHBooksListUIbinder(MHuiHandlers.MHUIintf intf) {
		iSearchView = null;	
		iIcon = null;
		iRefreshPurchases = null;
		iSearchButton = null;
		iSearchSegmentVisibility = MHCustomisation.storeAllowAdvancedSearch() ?  SEGMENT_VISIBLE : SEGMENT_DISABLED;
		iTitleView = null;
		iBooksList = null;
		iRowsWhenListEmpty = null;
		iMHBooksListUIbinderIntf = (MHBooksListUIbinderIntf)intf;
	}
	// hides the icon when it would overlap the refresh purchases button
	public void onGlobalLayoutChanged() {
		// iIcon is only looked up when the refresh button's bitmap is wider than 40 pixels, so the
		// check is skipped otherwise. Example: an icon at x=300 with width 60 is hidden when the
		// visible button starts before x=360.
		if(iIcon != null && iRefreshPurchases != null) {
			int visibility = View.VISIBLE;
			if(iRefreshPurchases.getVisibility() == View.VISIBLE) {
				ViewGroup.LayoutParams lp = iIcon.getLayoutParams();
				if(iIcon.getX() + lp.width > iRefreshPurchases.getX()) {
					visibility = View.INVISIBLE;
				}
			}
			iIcon.setVisibility(visibility);
		}
	}
	
	/**
	 * When the owner allows remote restore, the refresh button shows and the search button is
	 * removed, and the reverse when it doesn't. The filter bar is then either restored from the
	 * saved bits or hidden after saving them.
	 */
	@Override
	public void resume() {
		boolean bRemoteBooksCapable = iMHBooksListUIbinderIntf.allowCommand(MHWidget.MHImageButton.RESTOREPURCHASES_BTN);
		
		//global
		if(iRefreshPurchases != null) {
			iRefreshPurchases.setVisibility(bRemoteBooksCapable ? View.VISIBLE : View.INVISIBLE);
			onGlobalLayoutChanged();
		}
		if(iSearchButton != null) {
			iSearchButton.setVisibility(bRemoteBooksCapable ? View.GONE : View.VISIBLE);
		}	
		if(iSearchView != null) {
			if(iMHBooksListUIbinderIntf.shouldShowListFilterView()) {
				iSegmentControl.setVisibility(  (iSearchSegmentVisibility & SEGMENT_VISIBLE) != 0 ? View.VISIBLE : View.GONE );
				iSearchView.setVisibility( (iSearchSegmentVisibility & SEARCH_VISIBLE) == 0 ? View.GONE : View.VISIBLE );
			}
			else {
				// Takes a snapshot before hiding. With search shown and segment hidden the bits
				// become 0x01; with both hidden they fall back to 0x02, so the next restore is
				// never empty. The disabled state is never overwritten.
				if(iSearchSegmentVisibility != SEGMENT_DISABLED) {
					iSearchSegmentVisibility = SEGMENT_UNDEFINED;
					if(iSearchView.getVisibility() == View.VISIBLE) iSearchSegmentVisibility |= SEARCH_VISIBLE;
					if(iSegmentControl.getVisibility() == View.VISIBLE)  iSearchSegmentVisibility |= SEGMENT_VISIBLE;
					if(iSearchSegmentVisibility == SEGMENT_UNDEFINED) iSearchSegmentVisibility |= SEGMENT_VISIBLE;
				}
				iSearchView.setVisibility(View.GONE);
				iSegmentControl.setVisibility(View.GONE);
			}
		} 
		// iUIBinder is created in bindCommon, so calling resume before binding fails here.
		iUIBinder.resume();
	}
	
	@Override
	public void destroy() {
	}
	
	
	/**
	 * Returns the internal copy itself, so changes made through it affect what the adapter shows.
	 */
	public Vector<Object> bookList() { return iBooksList;}
	// makes every TextView inside the group white
	private void setSearchBarTextColor(ViewGroup vg) {
	    // Walks nested groups recursively, so text views at any depth inside the search view are
	    // recoloured.
	    final int childCnt = vg.getChildCount();
	    for (int i = 0; i < childCnt; i++) {
	        final View child = vg.getChildAt(i);
	        if (TextView.class.isInstance(child))
	            ((TextView) child).setTextColor(Color.WHITE);
	        else if (ViewGroup.class.isInstance(child))
	        	setSearchBarTextColor((ViewGroup) child);
	    }
	}
	
	/**
	 * The quick action must exist before UIBinder2.bind runs, because bind chooses between it and
	 * the system context menu.
	 */
	protected void bindCommon(MHViewActivity view) {
		iView = view;		
		iView.bindContextMenuIntf(this);
		iQuickAction = new MHQuickActionAsContextMenu(view.getContext());	
		iQuickAction.startInterceptingTouch();
		iUIBinder = new UIBinder2();
		iUIBinder.bind();
		
		iSearchView=(SearchView)iView.findViewById(R.id.searchView);	
		setSearchBarTextColor(iSearchView); // TODO make white color uniform
		// Once the owner refuses STORE_SEGMENT, the state becomes disabled for good; nothing in
		// this class sets it back.
		if(iSearchSegmentVisibility != SEGMENT_DISABLED && !iMHBooksListUIbinderIntf.allowCommand(MHWidget.STORE_SEGMENT)) {
			iSearchSegmentVisibility = SEGMENT_DISABLED;
		}
		iSegmentControl = (SegmentedRadioGroup)iView.findViewById(R.id.radioGrp_purchaseTypeSwitch);
		// The owner must return a non-null tab activity here, since findViewById is called on it
		// directly.
		iRefreshPurchases = (ImageButton)(iMHBooksListUIbinderIntf.getTabActivity().findViewById(R.id.refreshPurchasesOpt));
		if(iRefreshPurchases != null) {
			Drawable d = iRefreshPurchases.getDrawable();
			if(d != null && BitmapDrawable.class.isInstance(d)) {
				Bitmap bmp = ((BitmapDrawable)d).getBitmap();
				int w = bmp.getWidth();
				// Only a bitmap wider than 40 pixels switches the button to wrap its content and
				// enables the icon-overlap check in onGlobalLayoutChanged.
				if(w > 40) {
					ViewGroup.LayoutParams lp = iRefreshPurchases.getLayoutParams();
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					iRefreshPurchases.setLayoutParams(lp);
					iIcon = (ImageView)(iMHBooksListUIbinderIntf.getTabActivity().findViewById(R.id.icon));	
				}
			}
		}	
		iSearchButton=(ImageButton)(iMHBooksListUIbinderIntf.getTabActivity().findViewById(R.id.searchOpt));
		// The search button is hidden and the reference dropped, so resume never shows it again.
		if(iSearchSegmentVisibility == SEGMENT_DISABLED && iSearchButton != null) {
			iSearchButton.setVisibility(View.INVISIBLE);
			iSearchButton = null;
		}
	}
	
	/**
	 * Adds a click handler that sends RESTOREPURCHASES_BTN to the owner with a null parameter.
	 */
	public void bindTo(MHViewActivity view, int aId) {
		bindCommon(view);
		if(iRefreshPurchases != null) {
			iRefreshPurchases.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iMHBooksListUIbinderIntf.onCommand(MHWidget.MHImageButton.RESTOREPURCHASES_BTN, null);
				}
			});
		}
	}
	

	
	/**
	 * The popup stored on the view acts as a toggle. If one exists, it is dismissed and null is
	 * stored; otherwise a new one is built, shown below the row and stored.
	 */
	@SuppressLint("InflateParams")
	public void togglePopupFor(MHMetadata.BookListEntry e, View aRow) {
		PopupWindow popupW = iView.getPopoverController();
		if(popupW != null) {
			popupW.dismiss();
			popupW = null;
		}
		else {
			LayoutInflater inflater = (LayoutInflater) iView.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.book_info_popup,null, false);
			int w = ViewGroup.LayoutParams.WRAP_CONTENT;
			popupW = new PopupWindow(v, w, 200, false);

			MHSystem.MHResources res = MHSystem.MHResources.get();
			// The size column uses iDownloadLength when bit 0x10 of iFlags is set, so 204800 bytes
			// becomes "200KB". Otherwise it uses fileSize when it is above -1, and shows "Not
			// Installed" when it isn't.
			String s = String.format( res.getString(R.string.book_info_format), 	e.nameLong == null ? e.nameShortSafe() : e.nameLong,	 e.copyright==null ? "Not Set" :e.copyright, 
					MHUtils.MHDate.formatToDisplay(e.expiresAt),
					(e.iFlags & 0x10 ) != 0 ? ""+(e.iDownloadLength/1024L) +"KB": ( e.fileSize > -1 ? ""+ (e.fileSize/1024) +"KB" : "Not Installed"));
			TextView header = (TextView) v.findViewById(R.id.titleText);
			header.setText(s);	

			// The popup is built with a fixed height of 200, and this call then switches both
			// dimensions to wrap content.
			popupW.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupW.setOutsideTouchable(true);

			popupW.showAsDropDown(aRow);
		}
		iView.setPopoverController(popupW);
	}
	

		
	/**
	 * Fills both the system context menu and the quick action, which is passed in as a
	 * ContextMenu. It assumes iBooksList is set and the position is valid.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		MHMetadata.BookListEntry e = (MHMetadata.BookListEntry)iBooksList.get(info.position);
		int[] item = new int[1];
		int[] iconId = new int[1];

		item[0] = 0;
		String s = iMHBooksListUIbinderIntf.getMenuEntryTextNIcon(item, e, iconId);
		// The owner may change item[0] during the call, so the added id is whatever value it left
		// there. iconId[0] is passed in the order slot of Menu.add.
		while(s != null) {
			menu.add(0, item[0],iconId[0], s);
			item[0]++;
			s = iMHBooksListUIbinderIntf.getMenuEntryTextNIcon(item, e, iconId );
		}

	}
	
	/**
	 * The boolean from onBookSelected is ignored on this path.
	 */
	void onMenuItem(MHMetadata.BookListEntry aBookEntry, int menuItem) {
		iMHBooksListUIbinderIntf.onBookSelected(menuItem, aBookEntry);
	}
	
	@Override
	public void onContextMenuItem(int position, int menuId) {
		// Positions past the end of the list are ignored. When the owner returns a question, the
		// action waits for the Yes button; otherwise it runs immediately.
		if(iBooksList != null && position < iBooksList.size() ) {
			MHMetadata.BookListEntry e = (MHMetadata.BookListEntry)iBooksList.get(position);
			String q = iMHBooksListUIbinderIntf.getConfirmationQuestionFor(menuId, e);
			if(q != null) {
				new Confirmation().confirm(q, e, menuId);
			}
			else {
				onMenuItem(e, menuId);
			}
		}
		
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item) {
		// The position comes from the adapter's menu info; returning true marks the item as
		// handled.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		onContextMenuItem(info.position, item.getItemId());
		return true;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu){
	}
//////
	class Confirmation {
		MHMetadata.BookListEntry iBookEntry;
		int iMenuItem;
		/**
		 * Yes forwards to onMenuItem and No does nothing. The title is resource string 54, and the
		 * question sits centred in a plain TextView.
		 */
		void run(String aQuestion) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						onMenuItem(iBookEntry, iMenuItem);       		//Yes button clicked        		
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
					}
				}
			};

			TextView myMsg = new TextView(iView.getContext());
			myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
			myMsg.setText(aQuestion);
			String ttl = MHSystem.MHResources.get().getString(54)	;

			AlertDialog.Builder builder = new AlertDialog.Builder(iView.getContext());
			builder.setIcon(R.drawable.heart_clr_small_ic).setTitle(ttl).setView(myMsg)
			.setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
			.setNegativeButton(R.string.alert_dialog_no, dialogClickListener)
			.show();     		
		}

		public void confirm(String aQuestion, MHMetadata.BookListEntry aBookEntry, int menuItem) {
			iBookEntry = aBookEntry;
			iMenuItem = menuItem;
			run(aQuestion);
		}
	}
	
	public interface UIBinderIntf {
		void bind();
		void bgSetBooksList(Vector<Object> list);
		/**
		 * A non-negative aIdx refreshes one row, -1 refreshes progress, and lower values look up
		 * the entry given in the object.
		 */
		boolean bgRefresh(Object image, int aIdx, Object modifiedEntry);
		void resume();
	}
	
	/**
	 * Owns the ListView and its adapter, and receives quick-action clicks, mapping them back to
	 * list positions.
	 */
	class UIBinder2 implements UIBinderIntf, QuickAction.OnActionItemClickListener {
		ListView iList;
		UIBinder2() {
			iList = null;			
		}
		
		@Override
		public void resume() {
			if(iList != null)
				iList.requestFocus();
		}
		
		@Override
		public void onActionItemSelected(QuickAction source, int pos, int actionId) {
			// onActionMenu stores the position as an autoboxed Integer, hence the Number cast.
			Number positionInList = (Number) iQuickAction.getUserInfo();
			onContextMenuItem(positionInList.intValue(), actionId);			
		}
	
		// shows the quick action menu for the given row; returns true if it was shown
		public boolean onActionMenu(View row, int position, long id) {
			// Only runs for a position inside the list and while no quick action is showing. The
			// menu is rebuilt through onCreateContextMenu with a made-up menu info for the row.
			if(iBooksList != null && iBooksList.size() >  position && !iQuickAction.isVisible() ) {
				iQuickAction.clear();	
				AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,id);
				onCreateContextMenu(iQuickAction, iList, info);
				if(iQuickAction.hasVisibleItems()) {
					iQuickAction.setUserInfo(position);
					Rect r = iQuickAction.calculateAnchorRectFrom(row);
					iQuickAction.show(r, iList, 1);
					return true;
				}

			}
			// Returns false when there are no items, so the long press is not consumed.
			return false;
		}
	
		@Override
		public void bind() {
			iList=(ListView)iView.findViewById(R.id.list_books);
			// For view 113, these list-level listeners are skipped and the adapter attaches
			// per-row listeners in setOnClickListeners instead.
			if(iMHBooksListUIbinderIntf.viewId() != 113) {
				if(iQuickAction != null) {
					iQuickAction.setOnActionItemClickListener(this);
					iList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
							return onActionMenu(view, position, id);
						}
					});
				}
				iList.setOnItemClickListener(new SelectedItemClick());
				
			}

			// The system context menu is only registered when there is no quick action, so the two
			// are never both active.
			if(iQuickAction == null)
				iView.registerForContextMenu(iList);
			iList.setAdapter(new BookListAdapter()); 
		}
		
		@Override
		public void bgSetBooksList(Vector<Object> aLst) {
			// The copy is made while holding the source vector's lock, so a writer that locks the
			// same vector cannot change it mid-copy. Passing the vector from bookList() skips the
			// copy and only refreshes.
			if(aLst != iBooksList) {
				if(aLst != null) {
					synchronized(aLst) {
						iBooksList = new Vector<Object>(aLst);
					}				
					setTitle(null, null);
				}
				else {
					iBooksList = null;
					setTitle(null, null);
				}
			}
			refresh();
		}
		
		@Override
		public boolean bgRefresh(Object aImg, int aIdx, Object obj) {
			MHMetadata.BookListEntry e;
			// Image case: the row is redrawn only when setDrawable reports a change. Without an
			// image, an on-screen row is redrawn and any other row is scrolled to. Returns true
			// only when the entry exists.
			if(aIdx > -1) {
				if(iBooksList != null && aIdx < iBooksList.size()) e = (MHMetadata.BookListEntry)iBooksList.get(aIdx);
				else e = null;

				if(e != null) {
					if(aImg != null) {
						if(e.setDrawable((Drawable)aImg)) {
							refreshRow(aIdx, null);
						}
					}
					else {
						if(iList.getFirstVisiblePosition() <= aIdx && iList.getLastVisiblePosition() > aIdx ) {
							refreshRow(aIdx, null); 
						}
						else iList.smoothScrollToPosition(aIdx);
					}
					return true;
				}
			}
			else if(aIdx == -1) { // called on progress update
				if(iBooksList != null) {
					int firtVisible = iList.getFirstVisiblePosition();
					View v;
					if(obj != null && obj instanceof MHMetadata.MHProgress ) {
						MHMetadata.MHProgress progress = (MHMetadata.MHProgress)obj;
						int idx = iBooksList.indexOf(progress.iOfWhat);
						if( idx > -1 ) {
							e = (MHMetadata.BookListEntry)iBooksList.get(idx);
							e.iFlags &= ~1;
							v = iList.getChildAt(idx - firtVisible);
							if(v != null) {
								refreshProgress(v, e, progress);
							}
						}
					}
					else {
						for(int i=0; i< iBooksList.size(); i++) {
							e = (MHMetadata.BookListEntry)iBooksList.get(i);
							if( (e.iFlags & 1) != 0 ) {
								e.iFlags &= ~1;								
								v = iList.getChildAt(i - firtVisible);
								if(v != null) {
									refreshProgress(v, e, null);
								}
							}
						}
					}

				}
				return true;
			}
			else {// 'obj' holds a BookListEntry or an MHFileDownloadInfo
				// A null object, an unknown object type or a missing list all fall back to a full
				// adapter refresh.
				if(obj == null) {
					refresh();
					return true;
				}
				
				MHMetadata.BookListEntry be = null;
				if(MHMetadata.BookListEntry.class.isInstance(obj))
					be = (MHMetadata.BookListEntry)obj;
				else if( MHMetadata.MHFileDownloadInfo.class.isInstance(obj) ) 
					be = ((MHMetadata.MHFileDownloadInfo)obj).bookEntry;
		
					
				if(be == null || iBooksList == null ) {
					refresh();
					return true;
				}
				// indexOf finds the stored copy by equals. Only its flags are copied from the
				// incoming entry before the row is redrawn.
				int i = iBooksList.indexOf(be);
				if(i != -1) {
					e = (MHMetadata.BookListEntry)iBooksList.get(i);
					e.iFlags = be.iFlags; // copy the updated flags
					refreshRow(i,obj);
					return true;
				}
			}
			return false;
		}
		 
		/**
		 * Assumes the adapter set in bind is still attached.
		 */
		private void refresh() {
			BookListAdapter adptr = (BookListAdapter)iList.getAdapter(); 
			adptr.notifyDataSetChanged();
		}
		
		// 'info' is the object reported with the update, or null
		private void refreshRow(int row, Object info) {
			// A row that is off screen has no child view, so the whole adapter is refreshed
			// instead.
			int firtVisible = iList.getFirstVisiblePosition();
			View v = iList.getChildAt(row - firtVisible);
			if(v != null) {
				MHMetadata.BookListEntry be = (MHMetadata.BookListEntry)iBooksList.get(row); 
				// This already draws the progress without numbers; the calls below redraw it with
				// the sizes from the download info, when bit 8 of iFlags is clear or the download
				// size is positive.
				refreshRow(v, null, be); 
				if(info != null) {
					boolean bfirstFile = (be.iFlags & 8) == 0;

					if(MHMetadata.MHFileDownloadInfo.class.isInstance(info)) {
						if( ((MHMetadata.MHFileDownloadInfo)info).downloadSize > 0 || bfirstFile) {
							MHMetadata.MHFileDownloadInfo fi = (MHMetadata.MHFileDownloadInfo)info;
							refreshProgress(v, be, new MHMetadata.MHProgress(fi.downloadedSize, fi.downloadSize, fi.title));
						}
					}
					else if( (be.iFlags & 0x200000) != 0 && bfirstFile) 
						refreshProgress(v,be,null);
				}
				v.invalidate();
			}
			else
				refresh();
		}
		
		// shows the progress bar while the entry is downloading, otherwise the description and copyright line
		private void refreshProgress(View aV, MHMetadata.BookListEntry e, MHMetadata.MHProgress aProgress) {
			ProgressBar pbar = (ProgressBar)aV.findViewById(R.id.progress_ntf);
			TextView descr = (TextView)aV.findViewById(R.id.description_col);
			TextView copyright = (TextView)aV.findViewById(R.id.copyright_col);
			if(pbar != null) {
				if(e.downloading() ) {
					aV.findViewById(R.id.priceButton).setVisibility(View.INVISIBLE);
					pbar.setVisibility(View.VISIBLE);
					pbar.setMax(100);
					int progress = 110;
					// When bit 0x40 is set the text is "Installing..."; with no progress object
					// the method returns early and leaves the bar as it was.
					if((e.iFlags & 0x40) != 0 ) {
						descr.setText("Installing...");
						if(aProgress == null) return;

						pbar.setIndeterminate(false);
						progress = MHUtils.MHMath.calcPercentage(aProgress.iCount, aProgress.iDone) ;
					}
					else {
						descr.setText(aProgress != null ? aProgress.title("Downloading...") : null);			
						// The bar spins when bit 8 is set or when either the progress or the
						// length is -1 or below; otherwise it shows iDownloadProgress as a
						// percentage of iDownloadLength.
						if((e.iFlags & 8) != 0 || e.iDownloadProgress <= -1 || e.iDownloadLength <= -1)
						{
							pbar.setIndeterminate(true);
							pbar.invalidate();
						}
						else {
							pbar.setIndeterminate(false);
							progress = MHUtils.MHMath.calcPercentage(e.iDownloadLength, e.iDownloadProgress) ;
						}
					}
					pbar.setProgress(progress);
					copyright.setVisibility(View.GONE);				
					return;
				}
				pbar.setVisibility(View.GONE);
				descr.setText(e.description);
			}
			else
				descr.setText(e.description);
			if(e.copyright != null ) {
				copyright.setText(e.copyright);		
				copyright.setVisibility(View.VISIBLE);
			}
			else
				copyright.setVisibility(View.GONE);		
		}
		
		/**
		 * Picks one status icon, and the first matching state wins. Fixed items get no icon, and a
		 * null drawable also clears the icon a recycled row may still show.
		 */
		private void setAccessoryView(MHMetadata.BookListEntry e, View row) {
			ImageView acc = (ImageView)(row.findViewById(R.id.accessory_col));
			if(acc != null) {
				Drawable d = null;
				boolean bDwnl = e.downloading();
				MHSystem.MHResources res = MHSystem.MHResources.get();

				if( !e.isFixedItem()) {
					if(bDwnl) d=res.getImage(R.drawable.download_ic);
					else if(e.newRevisionAvaiable()) d=res.getImage(R.drawable.heart_clr_ic);
					else if(e.hasFtsSearchDb2Download()) d=res.getImage(R.drawable.mh_book_status_fts_available);
					else { // case book is up to date
						if(e.isCurrentBook() ) d=res.getImage(R.drawable.tick_ic);
						else if(e.existsLocally()) {
							if(e.isInstalled() && e.hasSubscriptionExpired() == null) d=res.getImage(R.drawable.downloaded_ic);
							else d=res.getImage(R.drawable.warning);
						}
						else if(e.partiallyDownloaded()) d=res.getImage(R.drawable.partly_downloaded_ic);
						else if(e.isSubscription()) {
							if(e.hasSubscriptionExpired() != null) d=res.getImage(R.drawable.warning);
							else if(e.isSubscriptionInstalled()) d=res.getImage(R.drawable.downloaded_ic);
						} 
					}
				}
				acc.setImageDrawable(d);
			}
		}
		
		
		/**
		 * INVISIBLE keeps the button's space while downloading or when there is no price. The cast
		 * assumes the view is a Button.
		 */
		private void showLocalisedPrice(View v, MHMetadata.BookListEntry e) {
			View priceBtn = v.findViewById(R.id.priceButton);
			if(priceBtn != null) {
				priceBtn.setVisibility( e.downloading() || e.iLocalisedPrice == null ? View.INVISIBLE : View.VISIBLE );
				Button btn = (Button)priceBtn;
				btn.setText(e.iLocalisedPrice);
			}
		}
		
		/**
		 * The current book gets a bold green title. Every field is reset, because recycled rows
		 * may still show another book's state.
		 */
		private void refreshRow(View v, ImageView i, MHMetadata.BookListEntry e) {
			if(i ==  null) i = (ImageView)(v.findViewById(R.id.image_col));
			i.setVisibility(View.VISIBLE);

			TextView title = (TextView)v.findViewById(R.id.title_col);
			if(e.isCurrentBook()) {
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setTextColor(Color.parseColor("#5bde70"));		
			}
			else {
				title.setTypeface(Typeface.DEFAULT);
				title.setTextColor(Color.WHITE);
			}
			// The long name is used only when shorter than 23 characters; a 30-character long name
			// falls back to nameShortSafe.
			title.setText(e.nameLong != null && e.nameLong.length() < 23 ? e.nameLong : e.nameShortSafe() );
			Drawable d = e.getDrawable(false);
			i.setImageDrawable(d);
			setAccessoryView(e,v);
			// this refreshes spinner or copyright line
			refreshProgress(v, e, null);
			
			showLocalisedPrice(v,e);

			View noBooks = v.findViewById(R.id.nobooks_description_col);
			// Hides the no-books column that a placeholder row may have shown in this recycled
			// view.
			if(noBooks != null) noBooks.setVisibility(View.GONE);
		}
		
		/**
		 * Draws a placeholder row without an image. A null title moves the detail text into the
		 * no-books column when the layout has one.
		 */
		private void refreshRow(View v, ImageView i, MHTableRow tr) { 
			if(i ==  null) i = (ImageView)(v.findViewById(R.id.image_col));
			i.setVisibility(View.GONE);

			TextView title = (TextView)v.findViewById(R.id.title_col);
			title.setTypeface(Typeface.DEFAULT);
			title.setTextColor(Color.WHITE);
			title.setText(tr.iText);
			
			TextView books = (TextView)v.findViewById(R.id.description_col);
			
			TextView noBooks = (TextView)v.findViewById(R.id.nobooks_description_col);
			if(noBooks != null) {
				if(tr.iText != null) {
					noBooks.setVisibility(View.GONE);
					books.setText(tr.iDetailedText);
				}
				else {
					books.setText(null);
					noBooks.setText(tr.iDetailedText );
					noBooks.setVisibility(View.VISIBLE);
				}
			}
			else
				books.setText(tr.iDetailedText);
		}
		
		/**
		 * Serves book rows while the list has entries and the owner's placeholder rows when it is
		 * empty. iBckgr is one gradient shared by every price button.
		 */
		class  BookListAdapter extends BaseAdapter 	 {
			MHWidget.MHImage iBckgr = null;
			// BaseAdapter interface
			@Override
			public int getCount(){
				// The owner is asked again on every call while the list is empty and must return a
				// non-null vector.
				int cnt =  iBooksList != null ? iBooksList.size(): 0;
				if(cnt == 0) {
					iRowsWhenListEmpty = iMHBooksListUIbinderIntf.getRows2DisplayWhenListIsEmpty();
					cnt = iRowsWhenListEmpty.size();
				}
				else
					iRowsWhenListEmpty = null;
				return cnt;
			}
			@Override
			public Object getItem(int position){
				// Returns the boxed position, not the entry; callers read iBooksList themselves.
				return position;
			}
			@Override
			public long getItemId(int position){
				return position;
			}
			@Override
			public int getViewTypeCount(){
				return 1;
			}
			
			void onCellButtonTouchWithEntry(int position) {
				// Menu id 0 goes through the same confirmation path as a menu choice.
				onContextMenuItem(position, 0);
			}
			
			class PriceBtnHandler implements View.OnClickListener {
				int iPosition;
				PriceBtnHandler(int pos) {
					iPosition = pos;
				}
				@Override
				public void onClick(View v) {
					onCellButtonTouchWithEntry(iPosition);
				}	
			}
			
			private void hideLocalisedPriceButton(View v, int position) {
				View priceBtn = v.findViewById(R.id.priceButton);
				if(priceBtn != null) {
					priceBtn.setVisibility( View.GONE );
				}
			}
			
			
			/**
			 * The listener is replaced on each bind, so recycled rows act on their current
			 * position. The 100x30 gradient is built once from the tint colour, and a solid colour
			 * is used if that returns null.
			 */
			private void createLocalisedPriceButton(View v, int position) {
				View priceBtn = v.findViewById(R.id.priceButton);
				if(priceBtn != null) {
					priceBtn.setOnClickListener(new PriceBtnHandler(position));

					int clr = MHCustomisation.storeTintColour();
					if(iBckgr == null) {
						iBckgr = new MHWidget.MHBitmap(100,30).imageWithVerticalShadeOf(clr, 0, 0);
					}
					if(iBckgr != null) {
						priceBtn.setBackgroundDrawable(iBckgr);
					}
					else {
						priceBtn.setBackgroundColor(clr);
					}
					// Shown here, but showLocalisedPrice in refreshRow may hide it again.
					priceBtn.setVisibility( View.VISIBLE );
				}
			}
			
			class RowLongClickHandler implements View.OnLongClickListener {
				int iPosition; int iId;
				RowLongClickHandler(int pos, int id) {
					iPosition = pos;
					iId = id;
				}
				@Override
				public boolean onLongClick(View v) {
					return onActionMenu(v, iPosition, iId);
				}	
			}
			
			private void setOnClickListeners(View v, int position, int id) {
				// Only view 113 gets per-row listeners, because bind skipped the list-level ones
				// for that view.
				if( iMHBooksListUIbinderIntf.viewId() == 113 ) {
					if(iQuickAction != null) {
						iQuickAction.setOnActionItemClickListener(UIBinder2.this);
						v.setOnLongClickListener(new RowLongClickHandler(position, id) );
					}
					v.setOnClickListener(new SelectedItemClick(position));
					v.setClickable(true); // TODO what about flag for other views
				}
			
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				View v = null;
				ImageView i = null;
				// A recycled view is reused only when it contains an ImageView for the image
				// column; otherwise a row layout is inflated, chosen by whether the view id is
				// 113.
				if(convertView != null) {
					 View vv = convertView.findViewById(R.id.image_col);
					 if( vv != null && vv instanceof ImageView ) {
						 v = convertView;
						 i = (ImageView)vv;
					 }
				}
				boolean bHaveBooks = iBooksList != null && iBooksList.size() > position;
				
				if(v == null){
					LayoutInflater li = (LayoutInflater) iView.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					v = li.inflate(iMHBooksListUIbinderIntf.viewId() == 113 ? R.layout.booksview_row_remote : R.layout.booksview_row, parent, false);
					if(v != null) i = (ImageView)(v.findViewById(R.id.image_col));
					else return null;
				}
				
				if(bHaveBooks) {
					MHMetadata.BookListEntry e = (MHMetadata.BookListEntry)iBooksList.get(position);
					createLocalisedPriceButton(v, position);
					setOnClickListeners(v, position, position);
					UIBinder2.this.refreshRow(v, i, e);
				}
				else {
					TextView copyright = (TextView)v.findViewById(R.id.copyright_col);
					copyright.setVisibility(View.GONE);
					
					if(iRowsWhenListEmpty != null && iRowsWhenListEmpty.size() > position)
						UIBinder2.this.refreshRow(v, i, iRowsWhenListEmpty.get(position));
					
					ImageView acc = (ImageView)(v.findViewById(R.id.accessory_col));
					if(acc != null) {
						acc.setImageDrawable(null);
					}
					ProgressBar pbar = (ProgressBar)v.findViewById(R.id.progress_ntf);
					if(pbar != null) {
						pbar.setVisibility(View.GONE);
					}
					hideLocalisedPriceButton(v, position); 
				}
				return v;
			}
		}
		
		/**
		 * Handles both list-level clicks, where the position comes from the callback, and per-row
		 * clicks, which use the stored position.
		 */
		class SelectedItemClick  implements AdapterView.OnItemClickListener, View.OnClickListener {
			int iPosition;
			
			SelectedItemClick(){}
			SelectedItemClick(int pos){
				iPosition = pos;
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
				if( iBooksList != null &&	iBooksList.size() > position) {
					MHMetadata.BookListEntry e = (MHMetadata.BookListEntry)iBooksList.get(position);
					// The owner sees -1 as the menu item. When it returns false, the info popup
					// for the row is toggled.
					if(!iMHBooksListUIbinderIntf.onBookSelected(-1, e)) {
						togglePopupFor(e, view);
					}
				}
			}
			
			@Override
			public void onClick(View v) {
				// The parent is passed as null; onItemClick never reads it.
				onItemClick(null,v,iPosition, iPosition);
			}
		}
	}
}
