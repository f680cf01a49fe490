package com.welletec.android.config;

public final class BuildConfig {
	public final static boolean AMAZON = false;
	public final static boolean GOOGLEPLAY = true;
	public final static boolean SANDBOX = false;
	public final static boolean DEBUG = false;
	
	public final static boolean STATIC_OPENSL = true;
	public final static boolean DELAY_MAIN_LAUNCH = false;
	
	public final static boolean LIST_EGL_CONFIGS = DEBUG;
	public final static boolean OVERRIDE_CONTENT_VIEW_SIZE = DEBUG;
	

	public final static String getFlurryAppID() {
		return "YOUR_FLURRY_APP_ID";
	}

}
