// Stand-in for the Play licensing client (not served by any registry): it keeps the obfuscator's inputs only;
// it obfuscates and decodes nothing, since the stand-in checker never stores a licence response.
package com.google.android.vending.licensing;

public class AESObfuscator {
	final byte[] iSalt;
	final String iPackageName, iDeviceId;

	public AESObfuscator(byte[] aSalt, String aPackageName, String aDeviceId) {
		iSalt = aSalt;
		iPackageName = aPackageName;
		iDeviceId = aDeviceId;
	}
}
