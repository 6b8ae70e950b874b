/*
 * Signs a member in and finishes with RESULT_OK once the login succeeds. onCreate asks the
 * authentication handle which fields it needs, shows only those, sets the captions and help text,
 * and wires Cancel and Authenticate. authenticate checks each field against its pattern on the
 * main thread. It then runs MHUserAuthentication on a thread named "MHLogin" and returns to the UI
 * thread, either to show the error or to finish. iFields is filled once in onCreate and read again
 * at every press, so fillRequiredFields must have run before any authenticate call.
 */
package net.pritenia.drcompanion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritenia.eca3x1.R;

import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;

/**
 * The society login: shows the fields the handle asks for and its intro page, and signs the member in. Its
 * result is RESULT_OK once the login succeeded.
 */
public class LoginActivity extends MHViewActivity {

	/** Caption views and the MHResources entries that name them. */
	static final int[][] CAPTIONS = { { R.id.txtEmail, 125 }, { R.id.txtKey, 43 } };

	/**
	 * One handle serves both the form setup and the background login, so the fields shown and the
	 * credentials sent come from the same source.
	 */
	final AAGBIUserAuthenticationHandle iHandle = new AAGBIUserAuthenticationHandle();
	final MHMetadata.RequiredFields iFields = new MHMetadata.RequiredFields();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginview);
		// Fills iFields first: the loop bounds iFirstFieldId and iLastFieldId, and the later
		// authenticate pass, both rely on it.
		iHandle.fillRequiredFields(iFields);
		// Each field's id follows its caption's, so the pairs step by two from the first field to the last.
		for (int id = iFields.iFirstFieldId; id <= iFields.iLastFieldId; id += 2) {
			MHMetadata.RequiredFields.FieldInfo fi = iFields.get(id);
			// A slot without FieldInfo hides both its caption (id - 1) and its field, so a handle
			// that asks for one field leaves every other pair gone.
			int visibility = fi != null ? View.VISIBLE : View.GONE;
			findViewById(id - 1).setVisibility(visibility);
			findViewById(id).setVisibility(visibility);
			if (fi != null) ((EditText)findViewById(id)).setHint(fi.hint);
		}
		for (int[] caption : CAPTIONS) {
			((TextView)findViewById(caption[0])).setText(MHSystem.MHResources.get().getString(caption[1]));
		}
		// The register button is shown only when the handle's fields allow registration.
		findViewById(R.id.btnRegister).setVisibility(iFields.ibAllowsRegister ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.noteText)).setText(iHandle.helpText());
		iHandle.displayInfoInView(this);
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MainActivity finishes on any result other than RESULT_OK, so Cancel ends the app
				// rather than returning to the library.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btnAuthenticate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authenticate();
			}
		});
	}

	/**
	 * Every field must match its pattern, else nothing is sent. The post runs off the main thread.
	 */
	void authenticate() {
		// Credentials are keyed by each field's FieldInfo.key and hold the typed text. A failing
		// field returns before anything reaches the background thread.
		final Map<Object, Object> credentials = new HashMap<Object, Object>();
		for (Map.Entry<Integer, MHMetadata.RequiredFields.FieldInfo> e : iFields.entrySet()) {
			String text = ((EditText)findViewById(e.getKey())).getText().toString();
			// String.matches needs the whole text to match the pattern, so a partial match fails.
			// The first failing field in the map's iteration order decides the message.
			if (!text.matches(e.getValue().pattern)) {
				// The message is built from the hint, so a hint of "Email" gives "Please enter
				// your email".
				show("Please enter your " + e.getValue().hint.toLowerCase());
				return;
			}
			credentials.put(e.getValue().key, text);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result counts as success. Any other value is shown to the member as the
				// error text.
				final String error = new MHUserAuthentication(iHandle).authenticate(credentials);
				// The toast, setResult and finish all touch the activity, so they are posted back
				// to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (error != null) {
							show(error);
						} else {
							setResult(Activity.RESULT_OK);
							finish();
						}
					}
				});
			}
		}, "MHLogin").start();
	}

	/**
	 * The same long toast reports both pattern failures and login errors.
	 */
	void show(String aMsg) {
		Toast.makeText(this, aMsg, Toast.LENGTH_LONG).show();
	}
}
