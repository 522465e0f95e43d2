/*
 * Forwards a prompt dialog's outcome to the owning activity: the neutral and positive buttons
 * store the typed text in promptText, and onResult passes the result together with the item the
 * prompt was opened for.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

final class Audio472461_PromptListener
  implements PromptDialog.PromptListener
{
  final Audio472461 outer;
  final AudioItem item;

  Audio472461_PromptListener(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onButtonClicked(String text, int button)
  {
    // only the neutral and positive buttons keep the entered text
    if ((button == DialogInterface.BUTTON_NEUTRAL) || (button == DialogInterface.BUTTON_POSITIVE))
      this.outer.promptText = text;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    // Uses the item captured at construction, so the result applies to the item the prompt was
    // shown for.
    this.outer.handleItemResult(this.item, result);
  }
}
