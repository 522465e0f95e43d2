/*
 * Supplies one album's resources and helpers to AudioActivity and forwards its playlist calls to
 * this album's static playlist manager, whose getPrefix serves as the action prefix. Rename text
 * comes from promptResult and the six tag fields feed dialog 2; resetTrackState nulls the tags and
 * clears showingTagDialog.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.Intent;

/**
 * The "The 20/20 Experience – 2 of 2" album screen, with the fields that its helper classes fill.
 */
public class Audio472457 extends AudioActivity {
	String	promptResult;
	/**
	 * Listed in this order in dialog 2, where empty or null tags are left out.
	 */
	String	tagTitle, tagArtist, tagAlbum, tagYear, tagComment, tagPath;
	boolean	showingTagDialog;

	public Audio472457() {
		super(R.string.audio472457_name, R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
				R.array.audio472457_types, R.drawable.audio472457_art);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Manager actions and broadcasts are this prefix plus "action." or "broadcast." and a name, as
	 * AudioActivity builds them.
	 */
	@Override
	String getActionPrefix() {
		return Audio472457_PlaylistManager.getPrefix();
	}

	/**
	 * Keys get an "extra." segment after the manager's EXTRA_PREFIX, so "FILES_RES_ID" becomes
	 * EXTRA_PREFIX + "extra.FILES_RES_ID".
	 */
	@Override
	String getExtra(String name) {
		return Audio472457_PlaylistManager.EXTRA_PREFIX + "extra." + name;
	}

	@Override
	String getPromptText() {
		return promptResult;
	}

	@Override
	String[] getTrackFields() {
		return new String[] {tagTitle, tagArtist, tagAlbum, tagYear, tagComment, tagPath};
	}

	@Override
	void resetTrackState() {
		tagTitle = tagArtist = tagAlbum = tagYear = tagComment = tagPath = null;
		showingTagDialog = false;
	}

	@Override
	PromptDialog.PromptListener createPromptListener(AudioItem item) {
		return new Audio472457_PromptListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472457_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audio472457_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472457_ToastRunnable(this);
	}
}
