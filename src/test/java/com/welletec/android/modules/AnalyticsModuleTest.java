package com.welletec.android.modules;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;
import com.welletec.android.config.BuildConfig;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import g.a.a.a.e_2;
import g.a.a.a.i_2;

import static com.welletec.android.modules.AnalyticsModule.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {

	private static final String SERVER = "https://analytics.example.com";

	/** Stands in for the activity's lifecycle, which reaches the actors through Lifecycle.gActors. */
	private final LifecycleMultiActor actors = new LifecycleMultiActor();
	private AnalyticsModule module;

	@Before
	public void setUp() {
		Lifecycle.gActors = actors;
		actors.onCreate(null);
		// a fresh process, then as MainActivity's class load does
		ReflectionHelpers.setStaticField(AnalyticsModule.class, "gOneTimeInitCalled", false);
		AnalyticsModule.oneTimeInit(BuildConfig.getFlurryAppID(), false);
		module = new AnalyticsModule();
	}

	/** A request from the engine, through AnalyticsModule's private a. */
	private void a(int request, Object... params) throws Exception {
		Method m = AnalyticsModule.class.getDeclaredMethod("a", int.class, Object[].class);
		m.setAccessible(true);
		try {
			m.invoke(module, request, params);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private void log(int mask, int type, int count, double sum, String name, String... pairs) throws Exception {
		a(kRequestLogEvent, mask, type, count, sum, name, pairs);
	}

	private static List<String> since(List<String> events, int from) {
		return events.subList(from, events.size());
	}

	@Test
	public void oneTimeInitStartsFlurryAndStartAndStopOpenAndCloseASession() {
		assertEquals(BuildConfig.getFlurryAppID(), FlurryAgent.getApiKey());
		int open = FlurryAgent.getSessions();
		actors.onStart();
		assertEquals(open + 1, FlurryAgent.getSessions());
		actors.onStop();
		assertEquals(open, FlurryAgent.getSessions());
	}

	@Test
	public void countlyIsSetUpAtTheTransitionAfterItsServerIsRequested() throws Exception {
		e_2 countly = e_2.u();
		int started = countly.getActivityCount();
		a(kRequestInit, "APPKEY");
		a(kRequestCountlyServer, SERVER);
		actors.onStart();
		assertEquals(SERVER, countly.getServerUrl());
		assertEquals("APPKEY", countly.getAppKey());
		assertEquals(i_2.b_2.ADVERTISING_ID, countly.getIdMode());
		assertEquals(started + 1, countly.getActivityCount());

		// an empty server turns Countly off after the stop
		a(kRequestCountlyServer, "");
		actors.onStop();
		actors.onStart();
		assertEquals(started, countly.getActivityCount());
	}

	@Test
	public void logEventSendsUntimedEventsByMaskAndTimedOnesToFlurryOnly() throws Exception {
		a(kRequestCountlyServer, SERVER);
		a(kRequestInit, "APPKEY");
		int flurry = FlurryAgent.getEvents().size();
		int countly = e_2.u().getEvents().size();
		log(kMaskFlurry | kMaskCountly, kEventUntimed, 2, 1.5, "level", "world", "1");
		log(kMaskFlurry | kMaskCountly, kEventStartTime, 1, 0, "boss", "try", "2");
		log(kMaskFlurry | kMaskCountly, kEventEndTime, 1, 0, "boss");
		log(kMaskCountly, kEventUntimed, 1, 0, "shop");
		log(kMaskFlurry, kEventUntimed, 1, 0, "menu");
		assertEquals(asList("level {world=1}", "boss {try=2} timed", "boss {} ended", "menu {}"), since(FlurryAgent.getEvents(), flurry));
		assertEquals(asList("level {world=1} count=2 sum=1.5", "shop {} count=1 sum=0.0"), since(e_2.u().getEvents(), countly));
	}

	@Test
	public void markerPairsStopAtAnEmptyKeyOrValueOrALoneKey() throws Exception {
		int flurry = FlurryAgent.getEvents().size();
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "b", "");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "b");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "", "1", "c", "3");
		log(kMaskFlurry, kEventUntimed, 1, 0, "e", "a", "1", "c", "3");
		assertEquals(asList("e {a=1}", "e {a=1}", "e {}", "e {a=1, c=3}"), since(FlurryAgent.getEvents(), flurry));
	}
}
