/*
 * Fixed answers the framework reads for this app: no advanced store search, and the tint of the
 * price buttons.
 */
package net.pritenia.adaptation.elements;

// the app's settings
public class MHCustomisation {
	// this app has no store, so no advanced store search
	public static boolean storeAllowAdvancedSearch() {
		return false;
	}

	// tint of the price buttons
	public static int storeTintColour() {
		return 0xFF2E6DA4;
	}
}
