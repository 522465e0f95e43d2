package com.draderen.justintimberlakeofflinealbums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * An AlertDialog with one text field, OK and Cancel. A button hands the text to the listener, then
 * the result.
 */
public class PromptDialog {
	public interface PromptListener {
		void onResult(ItemResult itemResult);

		void onButtonClicked(String text, int button);
	}

	public static AlertDialog create(Context context, int titleId, String text, PromptListener listener) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setText(text);
		DialogInterface.OnClickListener onClick = (dialog, button) -> {
			listener.onButtonClicked(input.getText().toString(), button);
			listener.onResult(button == DialogInterface.BUTTON_POSITIVE ? ItemResult.OK : ItemResult.CANCEL);
		};
		return new AlertDialog.Builder(context).setTitle(titleId).setView(input)
				.setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
				.create();
	}
}
