/*
 * Builds a title-less dialog from alert_bell_dialog whose OK button dismisses it. When it is
 * created from a non-Activity context, it changes its window type to an overlay so it can appear
 * above other apps.
 */
package com.sky.smarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Despite its name a Dialog: the "someone is at the door" notice the message handlers show when
 * the doorbell rings. They build it on the application context, so outside an Activity it is
 * shown as a system alert window (SYSTEM_ALERT_WINDOW permission). OK closes it.
 */
public class AlertDialogActivity extends Dialog {

	public AlertDialogActivity(Context context) {
		super(context);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_bell_dialog);
		// A Dialog needs a window token; only an Activity gives one.
		if (!(context instanceof Activity)) {
			// From API 26 only TYPE_APPLICATION_OVERLAY is accepted for app overlays; older
			// releases use TYPE_SYSTEM_ALERT.
			if (Build.VERSION.SDK_INT >= 26) {
				getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
		}
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
