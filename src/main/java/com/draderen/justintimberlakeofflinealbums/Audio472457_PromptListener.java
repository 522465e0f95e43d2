package com.draderen.justintimberlakeofflinealbums;

import android.content.DialogInterface;

/**
 * A listener for the prompt shown for an {@link AudioItem}
 */
final class Audio472457_PromptListener implements PromptDialog.PromptListener
{
	final Audio472457 outer;
	final AudioItem item;
	
	Audio472457_PromptListener(Audio472457 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onResult(ItemResult item)
	{
		// Forwards the result together with the item this prompt was shown for.
		outer.handleItemResult(this.item, item);
	}

	@Override
	public void onButtonClicked(String result, int resultCode)
	{
		// Only the neutral and positive buttons keep the result
		if (resultCode == DialogInterface.BUTTON_NEUTRAL)
		{
		}
		else if (resultCode == DialogInterface.BUTTON_POSITIVE)
		{
		}
		else
		{
			return;
		}
		
		// Only reached for the neutral or positive button; any other code returns without changing
		// promptResult.
		outer.promptResult = result;
	}
}
