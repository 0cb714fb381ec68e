// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): keeps the application context for the other stub classes.
package net.duohuo.dhroid;

import android.content.Context;

import net.duohuo.dhroid.ioc.IocContainer;

public final class Dhroid {
	private static volatile Context appContext;

	private Dhroid() {
	}

	/**
	 * Keeps the application context. When called with a different application than before (a new
	 * process life, or a new test under Robolectric), the shared instances of IocContainer are
	 * dropped so that DhDB, EventBus, preferences etc. belong to the new application; bindings stay.
	 */
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		Context old = appContext;
		appContext = app;
		if (old != null && old != app) {
			IocContainer.getShare().clearInstances();
		}
	}

	/** The context given to init, or null before it. */
	public static Context getContext() {
		return appContext;
	}
}
