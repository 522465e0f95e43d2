package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

/**
 * The rename prompt's listener. It stores the typed text for the neutral or positive button and
 * forwards the result together with its item.
 */
final class Audio472459_PromptListener implements PromptDialog.PromptListener {

	@Override
	public final void onResult(ItemResult itemresult) {
		outer.handleItemResult(item, itemresult);
	}

	@Override
	public final void onButtonClicked(String text, int button) {
		// Only the positive and neutral buttons store the typed text; any other code leaves promptText unchanged.
		switch (button) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			outer.promptText = text;
			break;
		}

	}

	final Audio472459 outer;
	final AudioItem item;

	Audio472459_PromptListener(Audio472459 audio472459, AudioItem audioitem) {
		outer = audio472459;
		item = audioitem;
	}
}
