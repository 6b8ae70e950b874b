/*
 * Robolectric tests of what launching shows. A plain launch ends in the not-licensed message, the
 * refusal the stub LicenseChecker always posts, and no binder. AppTestSupport.library() is used to
 * reach the library screen directly.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenia.eca3x1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		AppTestSupport.shutDown();
	}

	@Test
	public void startShowsLicenceRefusal() {
		MainActivity main = AppTestSupport.launch().get();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		String shown = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
		System.out.println("Launcher screen shows: " + shown);
		assertTrue(shown.startsWith("It appears you do not have a valid receipt"));
		assertNull(main.iBinder);

		// Idling the main looper lets the positive button's action run. It puts up a different
		// dialog that is showing, while iBinder stays null, so the library never opens from a
		// refused licence.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(main.iBinder);
	}

	@Test
	public void allowedGoesToLibrary() {
		MainActivity main = AppTestSupport.library();
		ListView list = (ListView)main.findViewById(R.id.list_books);
		// With an empty books folder the adapter still holds one item, the placeholder row that
		// LibraryTest also sees.
		assertEquals(1, list.getAdapter().getCount());
	}
}
