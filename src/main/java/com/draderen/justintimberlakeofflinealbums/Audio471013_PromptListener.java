/*
 * Connects a PromptDialog for one AudioItem to the Audio471013 activity: results go to
 * handleItemResult with that item, and the typed text is stored in promptText when the neutral or
 * positive button is clicked.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio471013_PromptListener implements PromptDialog.PromptListener {
	final Audio471013	activity;
	final AudioItem	item;

	Audio471013_PromptListener(Audio471013 audio, AudioItem audioitem) {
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
