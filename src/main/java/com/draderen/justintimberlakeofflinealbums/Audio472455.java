/*
 * Connects one album's resources to AudioActivity and sends its playlist hooks to this album's
 * static playlist manager, including newLoadIntent for the start-up load. The rename prompt reads
 * pendingName, and track info reads six fields ending in itemPath; resetTrackState sets all of
 * them back to null and trackInfoReady to false.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "The 20/20 Experience" album screen, with the fields that its helper classes fill.
 */
public class Audio472455 extends AudioActivity {
	/**
	 * Returned as the prompt text, so handleItemResult renames only when this is non-null and
	 * non-empty.
	 */
	String	pendingName;
	String	trackTitle, artist, album, genre, summary, itemPath;
	boolean	trackInfoReady;

	public Audio472455() {
		super(R.string.audio472455_name, R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
				R.array.audio472455_types, R.drawable.audio472455_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	/**
	 * Extra keys are EXTRA_PREFIX followed directly by the name.
	 */
	@Override
	String getExtra(String name) {
		return Audio472455_PlaylistManager.EXTRA_PREFIX + name;
	}

	@Override
	String getPromptText() {
		return pendingName;
	}

	@Override
	String[] getTrackFields() {
		// This order is the line order of dialog 2, where a null or empty field leaves no blank
		// line.
		return new String[] {trackTitle, artist, album, genre, summary, itemPath};
	}

	@Override
	void resetTrackState() {
		trackTitle = artist = album = genre = summary = itemPath = null;
		trackInfoReady = false;
	}

	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio472455_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472455_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio472455_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472455_ToastRunnable(this);
	}
}
