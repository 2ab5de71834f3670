package com.dalmeno.buildML2;

/**
 * States that a playback status broadcast carries.
 */
public final class PlaybackStates {
	public enum Status {
		Playing, Paused, Stopped
	}

	private PlaybackStates() {
	}
}
