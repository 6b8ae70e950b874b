/*
 * Robolectric tests of MHValidationHelper: its licence callbacks are invoked by hand, with
 * Delegate recording the last message passed on, and its URI parameter parser is checked.
 */
package net.pritenia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.vending.licensing.Policy;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHValidationHelperTest {

	public static class Delegate {
		/**
		 * Starts as "none" so that the final null proves allow really reported success rather than
		 * nothing being called.
		 */
		public String iMsg = "none";

		public void validationHelperFinishedWithError(String aMsg) {
			iMsg = aMsg;
		}
	}

	@Test
	public void reasonsGiveTheirMessages() {
		Delegate delegate = new Delegate();
		MHValidationHelper helper = new MHValidationHelper(RuntimeEnvironment.getApplication(), "device", "com.pritenia.eca3x1");
		// The check is started so the helper knows the delegate. Each outcome is then fed in by
		// calling the callback methods directly, and each overwrites the previous message.
		helper.startCheckAsync(delegate);
		helper.dontAllow(Policy.RETRY);
		assertTrue(delegate.iMsg.startsWith("We encountered a problem checking your license."));
		helper.dontAllow(Policy.NOT_LICENSED);
		assertTrue(delegate.iMsg.startsWith("It appears you do not have a valid receipt"));
		helper.applicationError(3);
		assertEquals("Application error 3 while checking the license", delegate.iMsg);
		helper.allow(0);
		assertEquals(null, delegate.iMsg);
	}

	@Test
	public void parseUriParamsKeepsOnlyWholePairs() {
		// Of four pairs only a=1 is kept: an empty value, a second = inside the value, and a
		// missing = each drop the pair.
		List<MHValidationHelper.Item> items = MHValidationHelper.parseUriParams("a=1&b=&c=2=3&d");
		assertEquals(1, items.size());
		assertEquals("a", items.get(0).getName());
		assertEquals("1", items.get(0).getValue());
	}
}
