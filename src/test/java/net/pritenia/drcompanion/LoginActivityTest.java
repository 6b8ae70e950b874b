/*
 * Robolectric tests of member sign-in. Each test starts a local SignInServer where alice holds
 * role 8 and bob role 2, and points the app's authentication_host setting at it. The tests type
 * into LoginActivity, press Sign in, and wait through AppTestSupport.waitFor for the answer posted
 * back. They then check toasts, the activity result and the last_login time kept in settings. They
 * also show MainActivity sending the user to LoginActivity after a successful licence check and
 * taking the result back to open the library. verifyResponseRules feeds JSON strings straight to
 * the response checks.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenia.eca3x1.R;

import example.society.SignInServer;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	SignInServer iServer;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back through port(). Each user is given as
		// name:password:roles.
		iServer = new SignInServer(0, "alice:secret:8", "bob:secret:2");
		// Settings are initialised with the application before the host is pointed at the local
		// server, so every sign-in in these tests reaches it.
		MHSystem.init(RuntimeEnvironment.getApplication());
		MHSystem.settings().edit().putString("authentication_host", "http://127.0.0.1:" + iServer.port()).commit();
	}

	@After
	public void tearDown() {
		iServer.stop();
		AppTestSupport.shutDown();
	}

	/** Types into the user name and password fields and presses Sign in. */
	static void signIn(LoginActivity aLogin, String aName, String aKey) {
		((EditText)aLogin.findViewById(R.id.edt_email)).setText(aName);
		((EditText)aLogin.findViewById(R.id.edt_key)).setText(aKey);
		aLogin.findViewById(R.id.btnAuthenticate).performClick();
	}

	static long lastLogin() {
		// 0 is the default when no login has been recorded. The refusal test checks that it stays
		// 0.
		return MHSystem.settings().getLong("last_login", 0);
	}

	@Test
	public void memberSignsInAndReachesLibrary() throws Exception {
		MainActivity main = AppTestSupport.launch().get();
		// A null error is the success report. With no last_login stored, MainActivity then starts
		// LoginActivity instead of the library, and the login screen is built from that same
		// intent.
		main.validationHelperFinishedWithError(null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();

		// The screen is set up for society members: name, surname and Register are hidden, and
		// only user name and password are asked for.
		assertEquals(View.GONE, login.findViewById(R.id.edt_name).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.txtSurname).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.edt_email).getVisibility());
		assertEquals("User Name", ((TextView)login.findViewById(R.id.txtEmail)).getText().toString());
		assertEquals("Society member password", ((EditText)login.findViewById(R.id.edt_key)).getHint().toString());
		assertEquals(View.GONE, login.findViewById(R.id.btnRegister).getVisibility());
		assertTrue(((TextView)login.findViewById(R.id.noteText)).getText().toString().contains("membership@society.example"));
		assertEquals("file:///android_asset/html/intro.html", shadowOf((WebView)login.findViewById(R.id.loginInfoView)).getLastLoadedUrl());

		signIn(login, "alice", "secret");
		// The server's answer arrives after the click returns, so the test waits for the activity
		// to finish rather than asserting at once.
		AppTestSupport.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// last_login holds the sign-in time in milliseconds. Allowing one minute keeps the check
		// stable on a slow run.
		assertTrue(lastLogin() > System.currentTimeMillis() - 60000);

		// Handing LoginActivity's result back to MainActivity is what produces iBinder and the
		// list adapter.
		shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertNotNull(main.iBinder);
		assertNotNull(((ListView)main.findViewById(R.id.list_books)).getAdapter());
	}

	@Test
	public void refusalsShowTheirMessageAndRecordNoLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		signIn(login, "bob", "secret");
		// bob's password is right but his only role is 2, so he is refused as a non-member. alice
		// with a wrong password gets the server's own message as a toast.
		AppTestSupport.waitFor(() -> "Only members are allowed to access this content".equals(ShadowToast.getTextOfLatestToast()));
		signIn(login, "alice", "wrong");
		AppTestSupport.waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));

		// a blank field is refused on the spot: no thread, no post
		signIn(login, "alice", "");
		assertEquals("Please enter your society member password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Still 0, so neither earlier refusal nor the blank field recorded a login.
		assertEquals(0, lastLogin());
	}

	@Test
	public void loginIsDueAgainAfterEightDays() {
		MainActivity main = AppTestSupport.launch().get();
		// Eight days at 86,400,000 ms per day. With a last login that old, a successful licence
		// check still sends the user to sign in, and no binder is made.
		MHSystem.settings().edit().putLong("last_login", System.currentTimeMillis() - 8 * 86400000L).commit();
		main.validationHelperFinishedWithError(null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertNull(main.iBinder);
	}

	@Test
	public void verifyResponseRules() throws Exception {
		AAGBIUserAuthenticationHandle h = new AAGBIUserAuthenticationHandle();
		// Each case is {response JSON, expected error}, and null means accepted. Acceptance needs
		// message "success" and a roles map containing "8". A response_config map, when present,
		// is read instead of the top-level fields, as the last case shows with its "Expired".
		String[][] cases = {
			{ "{\"message\":\"success\",\"roles\":{\"8\":\"8\"}}", null },
			{ "{\"message\":\"success\",\"roles\":{\"2\":\"2\"}}", "Only members are allowed to access this content" },
			{ "{\"message\":\"success\"}", "Missing or malformed 'roles' in server response" },
			{ "{\"message\":\"Account locked\"}", "Account locked" },
			{ "{\"roles\":{\"8\":\"8\"}}", "Invalid server response" },
			{ "{\"response_config\":{\"message\":\"success\",\"roles\":{\"8\":\"8\"}}}", null },
			// only the nested map counts
			{ "{\"message\":\"success\",\"roles\":{\"8\":\"8\"},\"response_config\":{\"message\":\"Expired\"}}", "Expired" },
		};
		for (String[] c : cases) {
			// The JSON is passed as the assertion message, so a failing case names itself.
			assertEquals(c[0], c[1], h.verifyResponse(h.extractResponseMap(c[0]), null));
		}
	}
}
