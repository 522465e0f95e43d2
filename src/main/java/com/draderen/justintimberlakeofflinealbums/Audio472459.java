/*
 * Gives AudioActivity one album's resource IDs and routes its playlist hooks to this album's
 * static playlist manager: isLoading answers the busy check, and the loaded playlist is the
 * current one. Rename reads promptText. Dialog 2 is built from the six info fields, which
 * resetTrackState nulls while setting trackInfoLoaded to false.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "Man of the Woods" album screen, with the fields that its helper classes fill.
 */
public class Audio472459 extends AudioActivity {
	String	promptText;
	String	infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
	/**
	 * Cleared by resetTrackState along with the six info fields.
	 */
	boolean	trackInfoLoaded;

	public Audio472459() {
		super(R.string.audio472459_name, R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
				R.array.audio472459_types, R.drawable.audio472459_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472459_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	/**
	 * Each key is the manager's EXTRA_FILENAME with every "FILENAME" in it replaced by the
	 * requested name, as String.replace does for each occurrence.
	 */
	@Override
	String getExtra(String name) {
		return Audio472459_PlaylistManager.EXTRA_FILENAME.replace("FILENAME", name);
	}

	@Override
	String getPromptText() {
		return promptText;
	}

	@Override
	String[] getTrackFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
	}

	@Override
	void resetTrackState() {
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = null;
		trackInfoLoaded = false;
	}

	/**
	 * A new listener per prompt, built with this screen and the long-pressed item.
	 */
	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio472459_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472459_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio472459_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472459_ToastRunnable(this);
	}
}
