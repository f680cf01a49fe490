/*
 * Exercises AnalyticsModule with the Flurry and Countly classes under Robolectric. setUp installs
 * a fresh LifecycleMultiActor as the global lifecycle, resets the module's one-time flags, halts
 * Countly, then repeats the one-time init and makes a new module, so each test starts as a new
 * process would. Tests send engine requests through the module's private a by reflection and drive
 * onStart and onStop on the actors. Results are read from Flurry's session count and event list,
 * and from Countly's shared-preferences store and activity count.
 */
package com.welletec.android.modules;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.welletec.android.config.BuildConfig;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ly.count.android.sdk.Countly;

import static com.welletec.android.modules.AnalyticsModule.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {

	/** Nothing listens here, so the requests Countly sends fail and stay in its store. */
	private static final String SERVER = "http://localhost:9";

	/** Stands in for the activity's lifecycle, which reaches the actors through Lifecycle.gActors. */
	private final LifecycleMultiActor actors = new LifecycleMultiActor();
	private AnalyticsModule module;

	@Before
	public void setUp() {
		Lifecycle.gActors = actors;
		actors.onCreate(null);
		// a fresh process, then as MainActivity's class load does
		ReflectionHelpers.setStaticField(AnalyticsModule.class, "gOneTimeInitCalled", false);
		ReflectionHelpers.setStaticField(AnalyticsModule.class, "gCountlyEnabled", false);
		// Countly is a shared instance, so without a halt one test's setup would carry into the
		// next.
		Countly.sharedInstance().halt();
		AnalyticsModule.oneTimeInit(BuildConfig.getFlurryAppID(), false);
		module = new AnalyticsModule();
	}

	/** A request from the engine, through AnalyticsModule's private a. */
	private void a(int request, Object... params) throws Exception {
		// The private method takes its parameters as one Object[]. Passing request and params as
		// two arguments to invoke keeps params as that array instead of spreading it.
		Method m = AnalyticsModule.class.getDeclaredMethod("a", int.class, Object[].class);
		m.setAccessible(true);
		try {
			m.invoke(module, request, params);
		} catch (InvocationTargetException e) {
			// Rethrows the module's own exception, not the reflection wrapper, so tests see what
			// the module threw.
			throw (Exception) e.getCause();
		}
	}

	private void log(int mask, int type, int count, double sum, String name, String... pairs) throws Exception {
		// The arguments go in this order: mask, type, count, sum, name, then the key and value
		// strings as one array.
		a(kRequestLogEvent, mask, type, count, sum, name, pairs);
	}

	private static List<String> since(List<String> events, int from) {
		// Flurry's event list keeps entries from earlier tests, so only those after a size
		// recorded beforehand are compared.
		return events.subList(from, events.size());
	}

	/** What Countly keeps in its store under key, one entry each. */
	private static String[] countlyStore(String key) {
		String stored = Lifecycle.gApplicationContext.getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE).getString(key, "");
		// Entries are joined with ":::"; an empty store gives no entries, where split would give
		// one empty entry.
		return stored.isEmpty() ? new String[0] : stored.split(":::");
	}

	/** The events Countly holds to send, each as "name {segmentation} count=N sum=S". */
	private static List<String> countlyEvents() throws Exception {
		List<String> events = new ArrayList<String>();
		for (String json : countlyStore("EVENTS")) {
			JSONObject event = new JSONObject(json);
			// A TreeMap sorts the keys, so the text does not depend on the key order in the JSON.
			Map<String, String> segmentation = new TreeMap<String, String>();
			JSONObject pairs = event.optJSONObject("segmentation");
			if (pairs != null) {
				for (Iterator<String> keys = pairs.keys(); keys.hasNext();) {
					String key = keys.next();
					segmentation.put(key, pairs.getString(key));
				}
			}
			// For example, "level {world=1} count=2 sum=1.5".
			events.add(event.getString("key") + " " + segmentation + " count=" + event.getInt("count") + " sum=" + event.getDouble("sum"));
		}
		return events;
	}

	private static int countlyActivities() {
		// getActivityCount is private, so it is called by reflection.
		return ReflectionHelpers.callInstanceMethod(Countly.sharedInstance(), "getActivityCount");
	}

	@Test
	public void oneTimeInitStartsFlurryAndStartAndStopOpenAndCloseASession() {
		assertEquals(BuildConfig.getFlurryAppID(), FlurryAgent.getApiKey());
		// The session count is compared with its value before the test, because earlier tests may
		// leave it above 0.
		int open = FlurryAgent.getSessions();
		actors.onStart();
		assertEquals(open + 1, FlurryAgent.getSessions());
		actors.onStop();
		assertEquals(open, FlurryAgent.getSessions());
	}

	@Test
	public void countlyIsSetUpAtTheTransitionAfterItsServerIsRequested() throws Exception {
		a(kRequestInit, "APPKEY");
		a(kRequestCountlyServer, SERVER);
		// Asking for a server alone does not set Countly up; that waits for the next start.
		assertFalse(Countly.sharedInstance().isInitialized());
		actors.onStart();
		assertTrue(Countly.sharedInstance().isInitialized());
		assertEquals(1, countlyActivities());
		// The server refuses connections, so the begin-session request stays in the store and can
		// be checked.
		String session = String.join("\n", countlyStore("CONNECTIONS"));
		assertTrue(session, session.contains("app_key=APPKEY") && session.contains("begin_session=1"));

		// an empty server turns Countly off after the stop
		a(kRequestCountlyServer, "");
		actors.onStop();
		actors.onStart();
		// The start after the stop sets Countly up no more, so it counts no activity.
		assertEquals(0, countlyActivities());
	}

	@Test
	public void logEventSendsUntimedEventsByMaskAndTimedOnesToFlurryOnly() throws Exception {
		a(kRequestCountlyServer, SERVER);
		a(kRequestInit, "APPKEY");
		int flurry = FlurryAgent.getEvents().size();
		log(kMaskFlurry | kMaskCountly, kEventUntimed, 2, 1.5, "level", "world", "1");
		log(kMaskFlurry | kMaskCountly, kEventStartTime, 1, 0, "boss", "try", "2");
		log(kMaskFlurry | kMaskCountly, kEventEndTime, 1, 0, "boss");
		log(kMaskCountly, kEventUntimed, 1, 0, "shop");
		log(kMaskFlurry, kEventUntimed, 1, 0, "menu");
		// Timed starts and ends reach Flurry only, even with the Countly mask. Flurry gets no
		// count or sum, and a start is marked timed and an end ended.
		assertEquals(asList("level {world=1}", "boss {try=2} timed", "boss {} ended", "menu {}"), since(FlurryAgent.getEvents(), flurry));
		// Only untimed events with the Countly mask reach Countly, with their count and sum.
		assertEquals(asList("level {world=1} count=2 sum=1.5", "shop {} count=1 sum=0.0"), countlyEvents());
	}

	@Test
	public void markerPairsStopAtAnEmptyKeyOrValueOrALoneKey() throws Exception {
		int flurry = FlurryAgent.getEvents().size();
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "b", "");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "b");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "", "1", "c", "3");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "c", "3");
		// Worked: a=1 then b with an empty value keeps a=1; a lone b is dropped; an empty first
		// key keeps nothing; two full pairs keep both.
		assertEquals(asList("e {a=1}", "e {a=1}", "e {}", "e {a=1, c=3}"), since(FlurryAgent.getEvents(), flurry));
	}
}
