// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): IDialog over Toast, AlertDialog and ProgressDialog.
package net.duohuo.dhroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogImpl implements IDialog {

	@Override
	public void showToastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An AlertDialog with OK (callBack gets DialogInterface.BUTTON_POSITIVE, -1) and Cancel
	 * (BUTTON_NEGATIVE) buttons; dismissing it with back counts as Cancel. Already shown.
	 */
	@Override
	public Dialog showDialog(Context context, String title, String msg,
			final DialogCallBack callBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					callBack.onClick(DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					callBack.onClick(DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callBack != null) {
					callBack.onClick(DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/** An indeterminate ProgressDialog showing msg, already shown. */
	@Override
	public Dialog showProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(msg);
		dialog.show();
		return dialog;
	}
}
