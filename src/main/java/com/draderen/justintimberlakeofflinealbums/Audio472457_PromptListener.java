package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

/**
 * A listener for the prompt shown for an {@link AudioItem}
 */
final class Audio472457_PromptListener implements PromptDialog.PromptListener
{
	final Audio472457 outer;
	final AudioItem item;
	
	/**
	 * One listener per prompt. It keeps the item the prompt was opened for.
	 */
	Audio472457_PromptListener(Audio472457 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onResult(ItemResult result)
	{
		// Forwards the result together with the item this prompt was shown for.
		outer.handleItemResult(this.item, result);
	}

	@Override
	public void onButtonClicked(String text, int button)
	{
		// Only the neutral and positive buttons keep the result
		if (button == DialogInterface.BUTTON_NEUTRAL)
		{
		}
		else if (button == DialogInterface.BUTTON_POSITIVE)
		{
		}
		else
		{
			// The two empty branches fall through to the store below; only this branch skips it.
			return;
		}
		
		// Only reached for the neutral or positive button; any other code returns without changing
		// promptResult.
		outer.promptResult = text;
	}
}
