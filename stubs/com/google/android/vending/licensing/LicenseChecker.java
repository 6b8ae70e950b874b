// Stand-in for the Play licensing client (not served by any registry). There is no licence server here, so every
// check is refused: checkAccess always answers dontAllow(Policy.NOT_LICENSED), posted to the main thread as the real
// client answers asynchronously. Nothing lets a check pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	final Policy iPolicy;
	final String iPublicKey;

	/**
	 * Unlike the real checker, the key is stored undecoded, so a malformed key never throws.
	 */
	public LicenseChecker(Context aCtx, Policy aPolicy, String aPublicKey) {
		iPolicy = aPolicy;
		iPublicKey = aPublicKey;
	}

	public void checkAccess(final LicenseCheckerCallback aCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				aCallback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
