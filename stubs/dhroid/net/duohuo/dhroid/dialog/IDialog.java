// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): the dialog helper the app gets from IocContainer (bound to DialogImpl).
package net.duohuo.dhroid.dialog;

import android.app.Dialog;
import android.content.Context;

public interface IDialog {
	void showToastShort(Context context, String msg);

	/** Shows a confirm dialog; callBack (may be null) gets -1 for OK, -2 for cancel. */
	Dialog showDialog(Context context, String title, String msg, DialogCallBack callBack);

	/** Shows a progress dialog with the message and returns it. */
	Dialog showProgressDialog(Context context, String msg);
}
