package com.peldalix.picontacts.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirmation and notice dialog. Reads "dialogid", "message", "title", "positiveButtonTitle" and
 * "negativeButtonTitle" from its arguments; a null title shows none and a null negative title
 * shows a single button. The positive button hands "dialogid" back to the host activity, which
 * must implement GenericDialogListener.
 */
public class GenericDialogFragment extends DialogFragment {

	public interface GenericDialogListener {
		void onConfirmButtonClickDialog(int id);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final int dialogId = arguments.getInt("dialogid");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(arguments.getString("message"));
		if (arguments.getString("title") != null) {
			builder.setTitle(arguments.getString("title"));
		}
		builder.setPositiveButton(arguments.getString("positiveButtonTitle"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((GenericDialogListener) getActivity()).onConfirmButtonClickDialog(dialogId);
			}
		});
		if (arguments.getString("negativeButtonTitle") != null) {
			builder.setNegativeButton(arguments.getString("negativeButtonTitle"), null);
		}
		return builder.create();
	}
}
