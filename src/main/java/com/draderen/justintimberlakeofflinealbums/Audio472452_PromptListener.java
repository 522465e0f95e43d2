/*
 * Connects a PromptDialog for one AudioItem to the Audio472452 activity: results go to
 * handleItemResult with that item, and the typed text is stored in promptText when the neutral or
 * positive button is clicked.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio472452_PromptListener implements PromptDialog.PromptListener {
	final Audio472452	activity;
	final AudioItem	item;

	Audio472452_PromptListener(Audio472452 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		activity.handleItemResult(item, itemresult);
	}

	@Override
	public final void onButtonClicked(String text, int button) {
		switch (button) {
		default:
			break;

		// neutral or positive dialog button
		case DialogInterface.BUTTON_NEUTRAL:
		// Any other button leaves promptText as it was.
		case DialogInterface.BUTTON_POSITIVE:
			activity.promptText = text;
			break;
		}
	}
}
