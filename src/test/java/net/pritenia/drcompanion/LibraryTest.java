/*
 * Robolectric tests of the book library screen. Each test writes book property files through
 * AppTestSupport, opens the library and drives it through the list rows, the long-press popup and
 * the removal confirmation. The helpers measure and lay out the list at 480 by 800 so its rows
 * exist as children. They read a popup's entries as one semicolon-joined string. They also create
 * empty files under files/books, so that a book part counts as present on disk.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritenia.eca3x1.R;

import java.io.File;

import net.pritenia.adaptation.elements.MHMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@After
	public void tearDown() {
		AppTestSupport.shutDown();
	}

	/**
	 * ListView only creates child rows while it lays itself out, so without these measure and
	 * layout calls getChildAt would return null. The list is laid out again on every fetch, so
	 * rows follow the adapter's current data.
	 */
	static ListView list(MainActivity aMain) {
		ListView list = (ListView)aMain.findViewById(R.id.list_books);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String text(View aRow, int aId) {
		return ((TextView)aRow.findViewById(aId)).getText().toString();
	}

	/** Long-presses the row and returns the quick-action popup's entries. */
	static ViewGroup longPress(ListView aList, int aPosition) {
		// The assertion requires the long press to be handled. The latest popup Robolectric saw
		// shown is then taken as the menu, and its content view is expected to hold one TextView
		// per entry.
		assertTrue(aList.getChildAt(aPosition).performLongClick());
		return (ViewGroup)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static String entries(ViewGroup aPopup) {
		StringBuilder s = new StringBuilder();
		// Each entry's title is followed by a semicolon, so two entries read "Download;Remove;"
		// and a popup with no items gives the empty string.
		for (int k = 0; k < aPopup.getChildCount(); k++) s.append(((TextView)aPopup.getChildAt(k)).getText()).append(';');
		return s.toString();
	}

	static File fetched(String aBook, String aFile) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + aBook + "/" + aFile);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void listShowsBooksAndRemoveAsksFirst() throws Exception {
		AppTestSupport.writeBook("airway", "Airway Handbook", "http://127.0.0.1:1/a1.zip|10|Part 1");
		AppTestSupport.writeBook("drugs", "Drug Doses", "http://127.0.0.1:1/d1.zip|10|Part 1");
		// Only the drugs part is present on disk, so row 1 offers Remove alone, and this file is
		// what the removal must delete.
		File file = fetched("drugs", "d1.zip");
		MainActivity main = AppTestSupport.library();
		ListView list = list(main);
		assertEquals(2, list.getChildCount());
		assertEquals("Airway Handbook", text(list.getChildAt(0), R.id.title_col));
		assertEquals("About Airway Handbook", text(list.getChildAt(0), R.id.description_col));
		assertEquals("Drug Doses", text(list.getChildAt(1), R.id.title_col));

		ViewGroup popup = longPress(list, 1);
		assertEquals("Remove;", entries(popup));
		popup.getChildAt(0).performClick();
		// The file must still exist while the confirmation is open. The removal only takes effect
		// once the main looper is idled after the positive button, hence the check before the
		// click and the idle before assertFalse.
		AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(file.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		// With the file gone, the same row now offers Download instead of Remove. The list is laid
		// out again to pick up the rebuilt row.
		assertEquals("Download;", entries(longPress(list(main), 1)));
	}

	@Test
	public void emptyFolderShowsWhereBooksComeFromAndRefreshFindsThem() throws Exception {
		MainActivity main = AppTestSupport.library();
		ListView list = list(main);
		// With no books the list still has one child: a placeholder row whose text says where
		// books come from.
		assertEquals(1, list.getChildCount());
		assertTrue(text(list.getChildAt(0), R.id.nobooks_description_col).startsWith("No books yet. Copy a book's property list"));

		AppTestSupport.writeBook("airway", "Airway Handbook", "http://127.0.0.1:1/a1.zip|10|Part 1");
		// Refresh rereads the books folder, so a book written after launch appears without
		// restarting the activity.
		main.findViewById(R.id.refreshPurchasesOpt).performClick();
		list = list(main);
		assertEquals("Airway Handbook", text(list.getChildAt(0), R.id.title_col));
		// A plain click opens the info popover rather than the menu. With no part present, the
		// size line reads Not Installed.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PopupWindow info = main.getPopoverController();
		assertEquals("Airway Handbook\nCopyright: Society\nExpires: Never\nSize: Not Installed",
				((TextView)info.getContentView().findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void menuEntriesFollowTheBookState() throws Exception {
		// Two parts with only a1.zip present gives both Download, for the missing part, and
		// Remove.
		AppTestSupport.writeBook("airway", "Airway Handbook", "http://127.0.0.1:1/a1.zip|10|Part 1", "http://127.0.0.1:1/a2.zip|10|Part 2");
		fetched("airway", "a1.zip");
		MainActivity main = AppTestSupport.library();
		ViewGroup popup = longPress(list(main), 0);
		assertEquals("Download;Remove;", entries(popup));
		// no confirmation for a download
		assertNull(main.getConfirmationQuestionFor(MainActivity.MENU_DOWNLOAD, null));

		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		((MHMetadata.BookListEntry)main.iBinder.bookList().get(0)).iFlags |= 0x200000;
		// The menu is rebuilt from the entry's flags on each long press, so after the change it
		// lists only Cancel download.
		assertEquals("Cancel download;", entries(longPress(list(main), 0)));

		// a position past the list is ignored
		Dialog before = ShadowDialog.getLatestDialog();
		// With one book, index 1 is out of range. Comparing against the dialog taken before the
		// call proves no confirmation was created.
		main.iBinder.onContextMenuItem(1, MainActivity.MENU_REMOVE);
		assertEquals(before, ShadowDialog.getLatestDialog());
	}
}
