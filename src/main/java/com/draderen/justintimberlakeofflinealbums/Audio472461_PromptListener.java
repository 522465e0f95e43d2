package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio472461_PromptListener
  implements PromptDialog.PromptListener
{
  final Audio472461 outer;
  final AudioItem item;

  Audio472461_PromptListener(Audio472461 paramAudio472461, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472461;
    this.item = paramAudioItem;
  }

  @Override
  public final void onButtonClicked(String paramString, int paramInt)
  {
    // only the neutral and positive buttons keep the entered text
    if ((paramInt == DialogInterface.BUTTON_NEUTRAL) || (paramInt == DialogInterface.BUTTON_POSITIVE))
      this.outer.promptText = paramString;
  }

  @Override
  public final void onResult(ItemResult paramItemResult)
  {
    // The result is handed back to the outer activity together with the item this prompt was
    // opened for.
    this.outer.handleItemResult(this.item, paramItemResult);
  }
}
