// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): told which button of an IDialog.showDialog dialog was pressed
// (DialogInterface.BUTTON_POSITIVE = -1, BUTTON_NEGATIVE = -2).
package net.duohuo.dhroid.dialog;

public interface DialogCallBack {
	void onClick(int what);
}
