/*
 * Binds one album to the shared AudioActivity screen. The constructor hands over the album's
 * string, array and drawable IDs, and every playlist hook calls a static method of this album's
 * playlist manager, which keeps the loaded playlist. Rename text and six track-info fields are
 * held here for the activity to read through getPromptText and getTrackFields.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "FutureSex/LoveSounds" album screen, with the fields that its helper classes fill.
 */
public class Audio472452 extends AudioActivity {
	String	promptText;
	String	trackTitle, trackLine1, trackLine2, trackLine3, trackExtra, trackDetail;
	boolean	trackInfoReady;

	public Audio472452() {
		super(R.string.audio472452_name, R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
				R.array.audio472452_types, R.drawable.audio472452_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
	}

	/**
	 * The activity's current playlist is the manager's loaded playlist; onBroadcast reads its
	 * items after a load or expand, and replaces it before asking for an expand.
	 */
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	String getActionPrefix() {
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	String getExtra(String name) {
		return Audio472452_PlaylistManager.EXTRA_PREFIX + name;
	}

	@Override
	String getPromptText() {
		return promptText;
	}

	@Override
	String[] getTrackFields() {
		return new String[] {trackTitle, trackLine1, trackLine2, trackLine3, trackExtra, trackDetail};
	}

	@Override
	void resetTrackState() {
		trackTitle = trackLine1 = trackLine2 = trackLine3 = trackExtra = trackDetail = null;
		trackInfoReady = false;
	}

	/**
	 * Each call builds a new helper bound to this screen and the given item.
	 */
	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio472452_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472452_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio472452_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472452_ToastRunnable(this);
	}
}
