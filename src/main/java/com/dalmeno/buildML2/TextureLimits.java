package com.dalmeno.buildML2;

/**
 * The GPU's largest bitmap size, filled in by MaxTextureSizeLinearLayout.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {
	}
}
