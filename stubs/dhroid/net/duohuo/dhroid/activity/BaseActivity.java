// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): an Activity that fills its @Inject fields in onCreate and its @InjectView
// fields after setContentView. It registers no events (subclasses call EventInjectUtil).
package net.duohuo.dhroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.ioc.InjectUtil;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (Const.auto_inject) {
			InjectUtil.injectView(this);
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		if (Const.auto_inject) {
			InjectUtil.injectView(this);
		}
	}
}
