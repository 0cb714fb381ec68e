package com.sky.smarthome;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class DevListActivity extends FragmentActivity {

	ViewPageFragment viewPageFragment;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.responsive_content_frame);
		
		init();
	}
	
	private void init() {
		// main content
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		viewPageFragment = new ViewPageFragment();
		// replace clears whatever sits in content_frame, so a recreated activity still ends up
		// with a single ViewPageFragment there.
		t.replace(R.id.content_frame, viewPageFragment);
		t.commit();

	}

	

}
