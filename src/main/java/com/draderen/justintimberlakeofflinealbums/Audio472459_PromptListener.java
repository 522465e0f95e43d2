package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio472459_PromptListener implements PromptDialog.PromptListener {

	@Override
	public final void onResult(ItemResult itemresult) {
		outer.handleItemResult(item, itemresult);
	}

	@Override
	public final void onButtonClicked(String s, int i) {
		// Only the positive and neutral buttons store the typed text; any other code leaves promptText unchanged.
		switch (i) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			outer.promptText = s;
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
