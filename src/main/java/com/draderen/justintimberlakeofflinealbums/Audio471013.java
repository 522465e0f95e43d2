/*
 * Fills in the album-specific hooks of AudioActivity. The constructor passes the album's name, art
 * and four parallel track arrays, and each playlist hook forwards to static methods of this
 * album's playlist manager, so the playlist state lives there and not in the activity. The
 * activity reads the prompt text and the six track fields back through getPromptText and
 * getTrackFields, and resetTrackState clears them along with trackInfoReady.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "Justified" album screen, with the fields that its helper classes fill.
 */
public class Audio471013 extends AudioActivity {
	String	promptText;
	/**
	 * Six fields in the order getTrackFields returns them; updateTrackInfo joins the non-empty
	 * ones with newlines.
	 */
	String	trackTitle, trackLine1, trackLine2, trackLine3, trackExtra, trackDetail;
	boolean	trackInfoReady;

	public Audio471013() {
		super(R.string.audio471013_name, R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
				R.array.audio471013_types, R.drawable.audio471013_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio471013_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	/**
	 * Keys are the manager's EXTRA_PREFIX plus the bare name, as in EXTRA_PREFIX + "FILES_RES_ID".
	 */
	@Override
	String getExtra(String name) {
		return Audio471013_PlaylistManager.EXTRA_PREFIX + name;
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

	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio471013_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio471013_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio471013_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio471013_ToastRunnable(this);
	}
}
