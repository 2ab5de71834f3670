package com.dalmeno.buildML2.ads;

/**
 * Ad placements of the screens.
 */
public enum AdConfig {
	CONTENT
}
