/*
 * Relays a prompt dialog's callbacks to the Audio472455 activity for the item it was built with.
 * Results go to handleItemResult, and some button clicks store the entered text in the activity's
 * pendingName.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio472455_PromptListener implements PromptDialog.PromptListener {

    private final Audio472455 activity;
    private final AudioItem item;

    Audio472455_PromptListener(final Audio472455 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        this.activity.handleItemResult(this.item, itemResult);
    }

    @Override
    public final void onButtonClicked(String text, int button) {
        // Only the positive and neutral buttons keep the entered text.
        switch (button) {
            // Any other button returns here; the two listed cases fall through to the assignment
            // below the switch.
            default:
                return;
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
        }
        this.activity.pendingName = text;
    }
}
