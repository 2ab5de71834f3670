package com.dalmeno.buildML2;

import android.net.Uri;

/**
 * Makes the URI another app gets for a link. The link is read as text,
 * scheme ':' ['//' host] path ['?' query] ['#' fragment], so opaque links such as tel: and
 * mailto: have a path and a query too. Each part named in the flags stays as written; every other
 * part is percent-decoded once.
 */
public final class UriIntentFactory {
	public static final int KEEP_SCHEME = 0x01;
	public static final int KEEP_HOST = 0x02;
	public static final int KEEP_PATH = 0x08;
	public static final int KEEP_QUERY = 0x10;
	public static final int KEEP_FRAGMENT = 0x20;

	public static final int DEFAULT_FLAGS = KEEP_SCHEME;
	public static final int MARKET_FLAGS = KEEP_SCHEME | KEEP_HOST;

	private UriIntentFactory() {
	}

	public static Uri toIntentUri(Uri uri) {
		return toIntentUri(uri, DEFAULT_FLAGS);
	}

	public static Uri toIntentUri(Uri uri, int flags) {
		String rest = uri.toString();
		int colon = rest.indexOf(':');
		StringBuilder result = new StringBuilder(part(rest.substring(0, colon), flags, KEEP_SCHEME)).append(':');
		rest = rest.substring(colon + 1);
		String fragment = null;
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash + 1);
			rest = rest.substring(0, hash);
		}
		String query = null;
		int question = rest.indexOf('?');
		if (question >= 0) {
			query = rest.substring(question + 1);
			rest = rest.substring(0, question);
		}
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			if (slash < 0) {
				slash = rest.length();
			}
			result.append("//").append(part(rest.substring(2, slash), flags, KEEP_HOST));
			rest = rest.substring(slash);
		}
		result.append(part(rest, flags, KEEP_PATH));
		if (query != null) {
			result.append('?').append(part(query, flags, KEEP_QUERY));
		}
		if (fragment != null) {
			result.append('#').append(part(fragment, flags, KEEP_FRAGMENT));
		}
		return Uri.parse(result.toString());
	}

	private static String part(String text, int flags, int keep) {
		return (flags & keep) != 0 ? text : Uri.decode(text);
	}
}
