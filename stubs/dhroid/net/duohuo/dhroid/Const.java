// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): the library's settings, plain statics the app assigns in ApplicationEx.
package net.duohuo.dhroid;

public final class Const {
	private Const() {
	}

	public static String netadapter_page_no = "page";
	public static String netadapter_step = "step";
	public static String response_data = "data";
	public static int netadapter_step_default = 20;
	public static String netadapter_json_timeline = "timeline";
	public static int DATABASE_VERSION = 1;
	public static int net_pool_size = 10;
	public static boolean net_error_try = false;
	/** When true, BaseActivity and the app's fragments inject their @Inject fields. */
	public static boolean auto_inject = true;
}
