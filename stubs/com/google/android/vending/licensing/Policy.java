// Stand-in for the Play licensing client (not served by any registry): only the members this app calls.
package com.google.android.vending.licensing;

/**
 * Constant values differ from the real Policy's.
 */
public interface Policy {
	/** The check could not be completed; the user may try again. */
	int RETRY = 1;
	/** The licence server refused: the reason this stand-in always gives. */
	int NOT_LICENSED = 2;
}
