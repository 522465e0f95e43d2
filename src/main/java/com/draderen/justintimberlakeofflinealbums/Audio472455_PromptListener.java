package com.draderen.justintimberlakeofflinealbums;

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
        // Only the positive (-1) and neutral (-3) buttons keep the entered text.
        switch (button) {
            default:
                return;
            case -3:
            case -1:
        }
        this.activity.pendingName = text;
    }
}
