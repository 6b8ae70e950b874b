package net.pritenia.licensing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MHValidationHelper implements LicenseCheckerCallback {

	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
	// Placeholder salt, 20 bytes as expected by the obfuscator
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private LicenseChecker mChecker;
	private Context iCtx;
	private Object delegate = null;

	public MHValidationHelper(Context ctx, String deviceId, String packageName) {
		mChecker = new LicenseChecker(ctx, new ServerManagedPolicy(ctx, new AESObfuscator(SALT, packageName, deviceId)),
				BASE64_PUBLIC_KEY);
		iCtx = ctx;
	}

	/**
	 * The delegate is stored before checkAccess because the callbacks read it. A null delegate
	 * makes callDelegate throw inside its try block, so the fallback alert appears.
	 */
	public void startCheckAsync(Object delegate) {
		this.delegate = delegate;
		// Next we do the check
		mChecker.checkAccess(this);
	}

	@Override
	public void allow(int reason) {
		// The LVL said ok - we return no error
		callDelegate(null);
	}

	private void showLastResortAlert(String msg) {

		DialogHandler dh = new DialogHandler();
		TextView myMsg = new TextView(iCtx);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setText(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(iCtx).setTitle("Google License Check Failed").setView(myMsg);
		builder.setOnCancelListener(dh);
		// Builder.setOnDismissListener exists only from API 17, so older devices rely on the
		// cancel listener alone.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			builder.setOnDismissListener(dh);
		}
		Dialog dlg = builder.create();
		dlg.show();

	}

	private void callDelegate(String msg) {
		try {
			Class[] methodSignature = new Class[] { String.class };
			Object[] methodArgs = new Object[] { msg };
			// getMethod finds only a public validationHelperFinishedWithError(String), including
			// inherited ones. A missing method, an access failure or an exception thrown by the
			// delegate all land in the catch block and show the alert.
			Method m = delegate.getClass().getMethod("validationHelperFinishedWithError", methodSignature);
			m.invoke(delegate, methodArgs);
		} catch (Exception e) {
			showLastResortAlert(e.getLocalizedMessage());
		}
	}

	@Override
	public void dontAllow(int reason) {
		// Something went wrong
		String result = null;
		// RETRY means the server could not give an answer, so it gets the network advice. Every
		// other reason is treated as having no valid licence.
		if (reason != Policy.RETRY) {
			result = "It appears you do not have a valid receipt to use the application.\n"
					+ "Please contact Google Play if you think this should not be the case\n" + "Press 'Continue' to retry the check.";
		} else {
			result = "We encountered a problem checking your license.\n" + "Please make sure you have a working network connection and you "
					+ "have signed in to your Google play account.\nThen press 'Continue' to check again.";
		}
		callDelegate(result);
	}

	@Override
	public void applicationError(int errorCode) {
		// Locale.UK keeps the number formatting fixed regardless of the device locale.
		String result = String.format(Locale.UK, "Application error %d while checking the license", errorCode);
		callDelegate(result);
	}

	public static List<Item> parseUriParams(String extras) {
		// Pairs that do not split into exactly two parts are skipped. For example, "a=1&b&c=2=3"
		// yields only a/1, and "a=" is dropped. An empty string gives one empty pair, so the list
		// comes back empty.
		String[] parPairs = extras.split("&");
		List<Item> items = new ArrayList<Item>();
		if (parPairs == null || parPairs.length == 0) {
			return items;
		}
		for (String s : parPairs) {
			String[] nameValue = s.split("=");
			if (nameValue == null || nameValue.length != 2) {
				continue;
			}
			items.add(new Item(nameValue[0], nameValue[1]));
		}
		return items;

	}

	public static class Item {
		private String name;
		private String value;

		public Item(String n, String v) {
			name = n;
			value = v;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Each listener method calls System.exit(-1), so cancelling or dismissing the alert terminates
	 * the app.
	 */
	public static class DialogHandler implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
			DialogInterface.OnCancelListener {

		boolean iHandled = false;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			iHandled = true;
			// Exit immediately.
			System.exit(-1);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Exit immediately.
			System.exit(-1);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			iHandled = true;
			// Exit immediately.
			System.exit(-1);
		}

	}

}
