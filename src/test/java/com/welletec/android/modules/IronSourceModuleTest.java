/*
 * Runs IronSourceModule inside a launched template activity and checks the answers it sends to the
 * engine. engine() reads them from the FatAppEngine log tag and hands out only lines it has not
 * returned before. Requests go through AdModule's private b and bb by reflection. start() sets the
 * network up in slot 1 and drains its answers, so later assertions see only what follows.
 * Callbacks are played by calling the listeners the wrapper's delegates hold, and idling the main
 * looper lets posted answers and delayed work run. Banner tests follow the shared container in the
 * activity's root as it is shown, moved, rebuilt and hidden.
 */
package com.welletec.android.modules;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welletec.android.library.AppRun;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.LifecycleActor;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import d.f.c.c0;
import d.f.c.d0;
import d.f.c.f1.l;
import d.f.c.g1.o;
import d.f.c.g1.z;

import static com.welletec.android.modules.AdModule.*;

@RunWith(RobolectricTestRunner.class)
public class IronSourceModuleTest {

	private ActivityController<TemplateActivity> controller;
	private Activity activity;
	private IronSourceModule module;
	/**
	 * How many matching log lines engine() has already returned; ShadowLog keeps every line, so
	 * the next call slices from here.
	 */
	private int seen;

	@Before
	public void setUp() {
		controller = AppRun.launch();
		activity = controller.get();
		module = new IronSourceModule();
	}

	/** The banner container outlives the test: a banner left showing would answer in later ones. */
	@After
	public void tearDown() throws Exception {
		b(kRequestHideBanner);
	}

	/** A request from the engine, through AdModule's private b. */
	private void b(int request, Object... params) throws Exception {
		call("b", request, params);
	}

	/**
	 * For requests that answer with a boolean; the result is unboxed, so a null answer would
	 * throw.
	 */
	private boolean bb(int request, Object... params) throws Exception {
		return (Boolean) call("bb", request, params);
	}

	private Object call(String name, int request, Object[] params) throws Exception {
		Method m = AdModule.class.getDeclaredMethod(name, int.class, Object[].class);
		m.setAccessible(true);
		try {
			return m.invoke(module, request, params);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** The answers that reached the engine since the last look, leaving out its queries (6, 7). */
	private List<String> engine() {
		List<String> all = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatAppEngine")) {
			if (item.msg.startsWith("AdModule.c(") && !item.msg.startsWith("AdModule.c(6,") && !item.msg.startsWith("AdModule.c(7,")) {
				all.add(item.msg);
			}
		}
		// Copied, because subList is only a view of the list it is cut from.
		List<String> fresh = new ArrayList<>(all.subList(seen, all.size()));
		seen = all.size();
		return fresh;
	}

	private static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String[] row(String... row) {
		// Varargs turn the strings into one String[], so each row is a single element of init's
		// Object[].
		return row;
	}

	/** Starts IronSource in slot 1, behind another network's row. */
	private IronSourceWrapper start() throws Exception {
		// The row order sets the slot: the second row puts the network at index 1.
		b(kRequestInit, new Object[] {row("other", "k", "u"), row("ironsource", "KEY", "user")}, true);
		// Runs the posted answers, so engine() can discard them.
		idle(0);
		engine();
		return (IronSourceWrapper) module.mNetworkInterfaces[1];
	}

	@Test
	public void initStartsIronSourceForItsRow() throws Exception {
		b(kRequestInit, new Object[] {row("other", "k", "u"), row("ironsource", "KEY", "user")}, true);
		// The second number is the row's slot: 1 here, and 0 in the next test, where the row comes
		// first. The third number is 1 with the key, 3 on success and 2 with a failure message.
		assertEquals(asList("AdModule.c(0, [1, 1, KEY])", "AdModule.c(0, [1, 3, Succeeded])"), engine());
		assertEquals("KEY", c0.getAppKey());
		// The other network's slot gets no wrapper.
		assertNull(module.mNetworkInterfaces[0]);
		idle(0);
		// the network has no video
		assertEquals(asList("AdModule.c(1, [1, 1, false])"), engine());
	}

	@Test
	public void initReportsNothingWithoutTheRowAndFailedWithTheMessage() throws Exception {
		b(kRequestInit, new Object[] {row("other", "k", "u")}, false);
		assertNull(module.mNetworkInterfaces[0]);
		b(kRequestCacheBanner);
		b(kRequestShowBanner, true);
		b(kRequestHideBanner);
		// Without the network's row, banner requests send no answers.
		assertTrue(engine().isEmpty());

		// Adding any actor whose class is nested in IronSourceModule now throws, so init fails and
		// its message comes back in the failure answer.
		Lifecycle.gActors = new LifecycleMultiActor() {
			@Override
			public void addActor(LifecycleActor actor) {
				if (actor.getClass().getEnclosingClass() == IronSourceModule.class) {
					throw new IllegalStateException("no pause and resume");
				}
				super.addActor(actor);
			}
		};
		b(kRequestInit, new Object[] {row("ironsource", "KEY", "user")}, false);
		assertEquals(asList("AdModule.c(0, [0, 1, KEY])", "AdModule.c(0, [0, 2, no pause and resume])"), engine());
	}

	@Test
	public void cacheShowAndCanShowGetTheNetworksAnswers() throws Exception {
		start();
		b(kRequestCache, 1, kAD_TYPE_OFFER_WALL);
		b(kRequestCache, 1, kAD_TYPE_REWARDED_VIDEO);
		b(kRequestCache, 1, kAD_TYPE_INTERSTITIAL);
		idle(0);
		// Three cache requests bring a single answer, false.
		assertEquals(asList("AdModule.c(1, [1, 2, false])"), engine());

		b(kRequestShow, 1, kAD_TYPE_OFFER_WALL, "wall");
		b(kRequestShow, 1, kAD_TYPE_REWARDED_VIDEO, "app", "Coins", "");
		b(kRequestShow, 1, kAD_TYPE_INTERSTITIAL, "app", "");
		idle(0);
		// Each of the three shows answers false.
		assertEquals(asList("AdModule.c(2, [false])", "AdModule.c(2, [false])", "AdModule.c(2, [false])"), engine());

		// no placement is capped
		assertTrue(bb(kRequestCanShow, kAD_TYPE_REWARDED_VIDEO, "place"));
		assertTrue(bb(kRequestCanShow, kAD_TYPE_INTERSTITIAL, "place"));
	}

	@Test
	public void withoutNetworksNothingCanShowAndOnlyVideoAndInterstitialAnswer() throws Exception {
		// With no networks set up, nothing can show.
		assertFalse(bb(kRequestCanShow, kAD_TYPE_OFFER_WALL, ""));
		b(kRequestShow, 0, kAD_TYPE_OFFER_WALL, "wall");
		b(kRequestShow, 0, kAD_TYPE_REWARDED_VIDEO, "app", "Coins", "");
		b(kRequestShow, 0, kAD_TYPE_INTERSTITIAL, "app", "");
		// The offer wall show sends no answer, while the video and interstitial shows each answer
		// false.
		assertEquals(asList("AdModule.c(2, [false])", "AdModule.c(2, [false])"), engine());

		b(kRequestInit, new Object[] {row("other", "k", "u")}, false);
		// A row list with no IronSource row leaves the banner unable to show.
		assertFalse(bb(kRequestCanShow, kAD_TYPE_BANNER, ""));

		start();
		assertTrue(bb(kRequestCanShow, kAD_TYPE_BANNER, ""));
		// Asked through bb, a banner show returns false.
		assertFalse(bb(kRequestShow, kAD_TYPE_BANNER, ""));
	}

	@Test
	public void rewardedVideoPaysOnceWhetherTheCloseComesBeforeOrAfterTheReward() throws Exception {
		IronSourceWrapper isw = start();
		b(kRequestShow, 1, kAD_TYPE_REWARDED_VIDEO, "app", "Coins", "");
		idle(0);
		engine();
		// The callbacks are played directly on the listener the wrapper's video delegate holds.
		z video = isw.mRewardedVideoDelegate.listener;

		video.onRewardedVideoAdRewarded(new l("Gems", 5));
		video.onRewardedVideoAdClosed();
		idle(0);
		// The currency is not premium, so the payout is the show's currency, Coins, at 1.0, not
		// the 5 Gems the callback carries.
		assertEquals(asList("AdModule.c(2, [true])", "AdModule.c(4, [1.0, Coins, null, false])"), engine());

		video.onRewardedVideoAdClosed();
		idle(1000);
		// A close with no reward sends nothing within the first 1000 ms.
		assertTrue(engine().isEmpty());
		video.onRewardedVideoAdRewarded(new l("Gems", 5));
		idle(2000);
		// A reward arriving during that wait pays 1.0 once, just as when it comes before the
		// close.
		assertEquals(asList("AdModule.c(2, [true])", "AdModule.c(4, [1.0, Coins, null, false])"), engine());

		video.onRewardedVideoAdClosed();
		idle(1999);
		// A close alone waits 2000 ms: at 1999 ms nothing has come.
		assertTrue(engine().isEmpty());
		idle(1);
		// At 2000 ms, with no reward arrived, the answer pays 0.0.
		assertEquals(asList("AdModule.c(2, [true])", "AdModule.c(4, [0.0, Coins, null, false])"), engine());
	}

	@Test
	public void premiumCurrencyPaysThePlacementsRewardAndNothingAfterTheWait() throws Exception {
		// the engine's answer for a premium currency
		module = new IronSourceModule() {
			@Override
			public boolean isVideoCurrencyPremium() {
				return true;
			}
		};
		z video = start().mRewardedVideoDelegate.listener;
		video.onRewardedVideoAdRewarded(new l("Gems", 5));
		video.onRewardedVideoAdClosed();
		idle(0);
		// Here that is 5 Gems, not 1 Coins.
		assertEquals(asList("AdModule.c(2, [true])", "AdModule.c(4, [5.0, Gems, null, false])"), engine());

		video.onRewardedVideoAdClosed();
		idle(2000);
		// After a close alone, the wait ends with only the closed answer and no payout.
		assertEquals(asList("AdModule.c(2, [true])"), engine());
	}

	@Test
	public void interstitialShownAndClosedAnswersTrueAndRequestsTheNext() throws Exception {
		o ad = start().mInterstitialDelegate.listener;
		ad.onInterstitialAdReady();
		idle(0);
		// A ready callback answers that slot 1 can show, with true.
		assertEquals(asList("AdModule.c(1, [1, 2, true])"), engine());

		ad.onInterstitialAdShowSucceeded();
		ad.onInterstitialAdClosed();
		idle(0);
		assertEquals(asList("AdModule.c(2, [true])"), engine());
		idle(1000);
		// the next one is requested, and the network has none
		assertEquals(asList("AdModule.c(1, [1, 2, false])"), engine());

		// after a cache request a show failure is not reported, and a close without a show answers false
		ad.onInterstitialAdShowFailed(null);
		ad.onInterstitialAdClosed();
		idle(0);
		assertEquals(asList("AdModule.c(2, [false])"), engine());
	}

	/** Plays a network that fills the banner: the stand-in network's failure is kept from it. */
	private void loaded(IronSourceWrapper isw, View content) {
		d0 banner = isw.mBannerDelegate.mBannerAdView;
		// Calls the wrapper's own listener directly, so the load reaches the module as if the
		// network had filled the banner.
		banner.setBannerListener(null);
		if (content != null) {
			// The 300 × 50 child sets the container's width and height checked in the banner
			// tests.
			banner.addView(content, new FrameLayout.LayoutParams(300, 50));
		}
		isw.mBannerDelegate.mBannerAdListener.onBannerAdLoaded();
	}

	@Test
	public void bannerShowsAtTheBottomResizesMovesToTheTopAndHides() throws Exception {
		IronSourceWrapper isw = start();
		FrameLayout container = ADFBannerAdView.getBannerView();
		ViewGroup root = (ViewGroup) container.getParent();
		assertSame(root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The banner view sits in the shared container, and the container sits in the first child
		// of the content view.
		assertSame(container, isw.mBannerDelegate.mBannerAdView.getParent());

		b(kRequestShowBanner, false);
		FrameLayout ad = new FrameLayout(activity);
		ad.setWillNotDraw(false);
		loaded(isw, ad);
		assertEquals(View.VISIBLE, container.getVisibility());
		// Shown with false, the container sits at index 1 of its parent; with true, at index 0.
		assertEquals(1, root.indexOfChild(container));
		idle(100);
		List<String> answers = engine();
		assertEquals("AdModule.c(1, [1, 3, true])", answers.get(0));
		// The last answer is visible, not at the top, height 50.
		assertEquals("AdModule.c(8, [true, false, 50])", answers.get(answers.size() - 1));
		assertEquals(300, container.getLayoutParams().width);
		assertEquals(50, container.getHeight());

		b(kRequestShowBanner, true);
		assertEquals(0, root.indexOfChild(container));
		idle(100);
		answers = engine();
		assertEquals("AdModule.c(8, [true, true, 50])", answers.get(answers.size() - 1));

		b(kRequestHideBanner);
		assertEquals(asList("AdModule.c(8, [false, true, 0])"), engine());
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void bannerFailureRebuildsAndALoadWhileUnwantedWaitsForTheNextShow() throws Exception {
		IronSourceWrapper isw = start();
		FrameLayout container = ADFBannerAdView.getBannerView();
		d0 first = isw.mBannerDelegate.mBannerAdView;
		b(kRequestCacheBanner);
		idle(0);
		// The load fails on its own here, so the answer is false and the banner reads hidden at
		// height 0.
		assertEquals(asList("AdModule.c(1, [1, 3, false])", "AdModule.c(8, [false, false, 0])"), engine());
		assertNull(first.getParent());
		// The failed view is detached and a new one is put in the container.
		assertSame(container, isw.mBannerDelegate.mBannerAdView.getParent());

		b(kRequestCacheBanner);
		loaded(isw, null);
		// A load that arrives while no banner is wanted stays hidden.
		assertEquals(View.GONE, container.getVisibility());
		b(kRequestShowBanner, true);
		// The next show makes it visible at once.
		assertEquals(View.VISIBLE, container.getVisibility());
		b(kRequestCacheBanner);
		b(kRequestHideBanner);
		idle(0);
		// The second cache request sends no answer of its own: the loaded banner answers true, and
		// the hide answers hidden at the top.
		assertEquals(asList("AdModule.c(1, [1, 3, true])", "AdModule.c(8, [false, true, 0])"), engine());

		// hidden while loading: the load is dropped with its view
		b(kRequestShowBanner, false);
		b(kRequestHideBanner);
		idle(0);
		assertEquals(asList("AdModule.c(8, [false, false, 0])"), engine());
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void aShowWhileTheBannerLoadsPresentsItAtTheEdgeAskedFor() throws Exception {
		IronSourceWrapper isw = start();
		FrameLayout container = ADFBannerAdView.getBannerView();
		b(kRequestCacheBanner);
		b(kRequestShowBanner, true);
		loaded(isw, null);
		assertEquals(View.VISIBLE, container.getVisibility());
		// A show that comes before the load places the banner at index 0, as true asks.
		assertEquals(0, ((ViewGroup) container.getParent()).indexOfChild(container));
	}

	@Test
	public void aBannerLoadingWhenTheActivityGoesLoadsAgainForTheNextOne() throws Exception {
		start();
		b(kRequestCacheBanner);
		// The activity goes while the banner is still loading.
		controller.pause().stop().destroy();
		controller = AppRun.launch();
		b(kRequestCacheBanner);
		idle(0);
		// In the new activity, a cache request answers false and hidden.
		assertEquals(asList("AdModule.c(1, [1, 3, false])", "AdModule.c(8, [false, false, 0])"), engine());
	}

	@Test
	public void consentReachabilityStatusCurrencyAndBillingGoToTheNetwork() throws Exception {
		start();
		b(kRequestSetGDPRConsent, true);
		// Consent is saved as 1 under SHARED_CONSENT_STATUS.
		assertEquals(1, activity.getSharedPreferences("com.welletec.android.trunk", Context.MODE_PRIVATE).getInt("SHARED_CONSENT_STATUS", -1));
		// The same consent reads back as true from c0.getConsent().
		assertEquals(Boolean.TRUE, c0.getConsent());

		b(kRequestSetListenToReachability, true);
		assertTrue(c0.getTrackNetworkState());

		b(kRequestShowNetworkStatus);
		// The status request writes at least one line under the IntegrationHelper tag.
		assertFalse(ShadowLog.getLogsForTag("IntegrationHelper").isEmpty());

		b(kRequestCheckVirtualCurrencyClient, 1, "key");
		idle(0);
		boolean creditsFailed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatApp")) {
			// The check passes if any FatApp line starts with the credits-failure prefix.
			creditsFailed |= item.msg.startsWith("AdFramework-ironSource:OfferWall:onGetOfferwallCreditsFail:");
		}
		assertTrue(creditsFailed);

		b(kRequestPlayBillingResolution, 0);
		b(kRequestOtherBillingResolution, 1);
		// Neither billing request sends an answer to the engine.
		assertTrue(engine().isEmpty());
	}
}
