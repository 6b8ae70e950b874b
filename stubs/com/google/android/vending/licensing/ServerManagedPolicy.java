// Stand-in for the Play licensing client (not served by any registry): a policy that holds its obfuscator.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	final AESObfuscator iObfuscator;

	/**
	 * Context ignored; the real policy stores its state through it.
	 */
	public ServerManagedPolicy(Context aCtx, AESObfuscator aObfuscator) {
		iObfuscator = aObfuscator;
	}
}
