/*
 * Checks which parts toIntentUri keeps as written and which it decodes once, on an opaque mailto
 * link and on hierarchical https and market links.
 */
package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriIntentFactoryTest {
	private static String intentUri(String link, int flags) {
		return UriIntentFactory.toIntentUri(Uri.parse(link), flags).toString();
	}

	@Test
	public void flaggedPartsStayAsWrittenAndTheOthersAreDecodedOnce() {
		String mail = "mailto:a%2Eb@c.example?subject=Hello%20World#top%2520";
		assertEquals("mailto:a%2Eb@c.example?subject=Hello World#top%2520",
				intentUri(mail, UriIntentFactory.DEFAULT_FLAGS | 8 | 0x20));
		// 0x38 keeps path, query and fragment, so with the scheme kept the link comes back
		// unchanged.
		assertEquals(mail, intentUri(mail, UriIntentFactory.DEFAULT_FLAGS | 0x38));
		assertEquals("tel:555 1234", UriIntentFactory.toIntentUri(Uri.parse("tel:555%201234")).toString());

		String web = "https://www%2Eexample.com/a%20b?q=c%20d#e%20f";
		assertEquals("https://www.example.com/a b?q=c d#e f", intentUri(web, UriIntentFactory.DEFAULT_FLAGS));
		// MARKET_FLAGS keeps the host as written while path, query and fragment still decode.
		assertEquals("https://www%2Eexample.com/a b?q=c d#e f", intentUri(web, UriIntentFactory.MARKET_FLAGS));
		assertEquals(web, intentUri(web, UriIntentFactory.MARKET_FLAGS | 0x38));
		assertEquals("market://details?id=a b", intentUri("market://details?id=a%20b", UriIntentFactory.MARKET_FLAGS));
	}
}
