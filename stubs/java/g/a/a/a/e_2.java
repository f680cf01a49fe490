// Stand-in for the Countly analytics SDK (Countly, shipped as g.a.a.a.e_2): keeps what it is given
// (server, app key, device id kind, started activities, recorded events) in memory and sends
// nothing anywhere.
package g.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class e_2 {

	private static final e_2 sInstance = new e_2();

	private boolean mLoggingEnabled;
	private String mServerUrl;
	private String mAppKey;
	private i_2.b_2 mIdMode;
	private int mActivityCount;
	private final List<String> mEvents = new ArrayList<String>();

	/** sharedInstance */
	public static e_2 u() {
		return sInstance;
	}

	/** setLoggingEnabled */
	public synchronized void a(boolean enabled) {
		mLoggingEnabled = enabled;
	}

	/** init */
	public synchronized void a(Context context, String serverUrl, String appKey, String deviceId, i_2.b_2 idMode) {
		mServerUrl = serverUrl;
		mAppKey = appKey;
		mIdMode = idMode;
	}

	/** onStart: a session is open while at least one activity is started. */
	public synchronized void a(Activity activity) {
		mActivityCount++;
	}

	/** onStop */
	public synchronized void j() {
		mActivityCount--;
	}

	/** recordEvent */
	public synchronized void a(String key, Map<String, String> segmentation, int count, double sum) {
		mEvents.add(key + " " + new TreeMap<String, String>(segmentation) + " count=" + count + " sum=" + sum);
	}

	public synchronized boolean isLoggingEnabled() {
		return mLoggingEnabled;
	}

	public synchronized String getServerUrl() {
		return mServerUrl;
	}

	public synchronized String getAppKey() {
		return mAppKey;
	}

	public synchronized i_2.b_2 getIdMode() {
		return mIdMode;
	}

	public synchronized int getActivityCount() {
		return mActivityCount;
	}

	/** Each recorded event as "name {segmentation} count=N sum=S". */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(mEvents);
	}
}
