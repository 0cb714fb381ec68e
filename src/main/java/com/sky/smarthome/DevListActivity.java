package com.sky.smarthome;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class DevListActivity extends FragmentActivity {

	ViewPageFragment viewPageFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: init() builds ViewPageFragment anew, which builds its
		// pages anew (they have no empty constructor to be restored by) and keeps them.
		super.onCreate(null);
		setContentView(R.layout.responsive_content_frame);
		
		init();
	}
	
	private void init() {
		// main content
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		viewPageFragment = new ViewPageFragment();
		// replace clears whatever sits in content_frame, so the activity ends up with a single
		// ViewPageFragment there.
		t.replace(R.id.content_frame, viewPageFragment);
		t.commit();

	}

	

}
