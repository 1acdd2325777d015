/*
 * Builds the screens' one error dialog: a fixed message from the app's strings and an OK button
 * that only dismisses it.
 */
package com.lanvilia.fatihseferagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The screens' error dialog.
 */
public final class DialogFactory
{
	private DialogFactory()
	{
	}

	static Dialog create(Activity activity)
	{
		return new AlertDialog.Builder(activity).setMessage(R.string.error_dialog_message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
