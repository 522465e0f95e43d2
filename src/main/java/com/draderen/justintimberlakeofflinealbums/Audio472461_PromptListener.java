package com.draderen.justintimberlakeofflinealbums;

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
    // only the neutral (-3) and positive (-1) buttons keep the entered text
    if ((paramInt == -3) || (paramInt == -1))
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
