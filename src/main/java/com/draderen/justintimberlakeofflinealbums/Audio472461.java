/*
 * Wires one album into AudioActivity. The constructor passes the album's title, art and track
 * arrays, and the playlist hooks delegate to static methods of this album's playlist manager,
 * where the current playlist is kept. The activity reads promptText on rename and the six track
 * fields when composing dialog 2; resetTrackState nulls them and lowers trackInfoReady.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "Everything I Thought It Was" album screen, with the fields that its helper classes fill.
 */
public class Audio472461 extends AudioActivity {
	String	promptText;
	String	trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean	trackInfoReady;

	public Audio472461() {
		super(R.string.audio472461_name, R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
				R.array.audio472461_types, R.drawable.audio472461_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getActionPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	/**
	 * Extra keys are the manager's EXTRA_PREFIX joined to the bare name, for example EXTRA_PREFIX
	 * + "SAVE_AFTER_EXPANDING".
	 */
	@Override
	String getExtra(String name) {
		return Audio472461_PlaylistManager.EXTRA_PREFIX + name;
	}

	@Override
	String getPromptText() {
		return promptText;
	}

	@Override
	String[] getTrackFields() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
	}

	@Override
	void resetTrackState() {
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackPath = null;
		trackInfoReady = false;
	}

	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio472461_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472461_TrackInfoCallback(this, item);
	}

	/**
	 * Used when the track has no cached file; createTrackInfoError's runnable is used instead when
	 * its tags can't be read.
	 */
	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio472461_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472461_ToastRunnable(this);
	}
}
