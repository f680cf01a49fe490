/*
 * Tests BillingBridge under Robolectric by calling only the object that getNativeProxy returns,
 * and reading what reaches it from lines logged under the FatAppEngine tag. setUp loads the FatApp
 * library, initialises FatApp and replays an activity's create and start to Lifecycle.gActors. The
 * test's own InAppBillingService holds three products and answers the BIND intent only after
 * bindStore has registered it. The bridge's responses run only when idle() posts a frame update
 * and runs the main looper, so every await polls with idle() in between. The bridge subclass
 * records the data and purchase callbacks it gets before passing them on.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatappframework.billing.ProductData;
import com.welletec.fatapptrunk.Lifecycle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The billing jobs as the engine drives them through c_2, with the stand-in store bound where the
 * test binds it. Activity results reach the actors as MainActivity passes them on. The engine
 * stand-in configures no billing key, so no purchase verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

	/**
	 * bindStore registers this intent, both in the package manager and as the binding that leads
	 * to the store.
	 */
	static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	/**
	 * Shared across tests so the RSA key pair is generated only once.
	 */
	static KeyPair sKeys;

	final Application app = RuntimeEnvironment.getApplication();
	TemplateActivity activity;
	/**
	 * Each product array the bridge delivered, in the order it arrived.
	 */
	final List<ProductData[]> received = new ArrayList<ProductData[]>();
	/**
	 * Purchase callbacks recorded as "inProgress sku", "failed sku" or "success sku".
	 */
	final List<String> calls = new ArrayList<String>();
	InAppBillingService store;
	BillingBridge bridge;
	c_2 engine;

	@Before
	public void setUp() throws Exception {
		// What MainActivity does for billing: the engine loaded, FatApp set up, the activity
		// registered and its start replayed to the actors
		System.loadLibrary("FatApp");
		FatApp.mainThreadInitialise(null, null);
		// Built but not created, so none of the activity's own lifecycle runs; the actors receive
		// onCreate and onStart by hand instead.
		activity = Robolectric.buildActivity(TemplateActivity.class).get();
		Lifecycle.gActivity = activity;
		Lifecycle.gActors.onCreate(null);
		Lifecycle.gActors.onStart();
		store = new InAppBillingService(app);
		store.addProduct("gems", "Gem Pack (My Game)", "100 gems", "$0.99");
		store.addProduct("coins", "Coins(X)", "500 coins", "$1.99");
		store.addProduct("noads", "(No Ads)", "No more ads", "$2.99");
		// own() builds purchases with the same payload, u42, that the bridge is constructed with.
		bridge = new BillingBridge("u42") {
			@Override
			public void onDataReceived(ProductData[] data) {
				received.add(data);
				super.onDataReceived(data);
			}

			@Override
			public void onPurchaseInProgress(String sku) {
				calls.add("inProgress " + sku);
			}

			@Override
			public void onPurchaseFailed(String sku) {
				calls.add("failed " + sku);
				super.onPurchaseFailed(sku);
			}

			@Override
			public void onPurchaseSuccess(String sku, boolean isNew) {
				calls.add("success " + sku);
				super.onPurchaseSuccess(sku, isNew);
			}
		};
		// The test calls this object's a method and reads the bridge's answers from the log.
		engine = (c_2) bridge.getNativeProxy();
	}

	@Test
	public void connectBindsOnceAndSetsUpOnStart() throws Exception {
		bindStore();
		// Before the connecting call, this call still returns true, but the log soon shows the
		// gems line ending in false.
		assertTrue(engine.a(4, "gems", 0));
		await("c_2.a(2, gems, false)");

		// The activity is started, so the manager's actor is started as it is added
		assertFalse(engine.a(6, null, 0));
		engine.a(6, null, 0);
		// A stop and start after the repeated connecting calls must still leave exactly one bound
		// service connection.
		Lifecycle.gActors.onStop();
		Lifecycle.gActors.onStart();
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		assertTrue(engine.a(4, "gems", 0));
		assertEquals("gems", awaitPurchaseScreen().getStringExtra("sku"));
	}

	@Test
	public void withoutBillingServiceNothingIsAvailable() throws Exception {
		// bindStore is not called, so the BIND intent resolves to nothing; every call still
		// returns true and no product data arrives.
		connect();
		assertTrue(engine.a(4, "gems", 0));
		await("c_2.a(2, gems, false)");

		assertTrue(engine.a(5, null, 0));
		idle();
		assertTrue(engine.a(3, new String[] { "gems" }, 1));
		idle();
		assertTrue(engine.a(2, null, 0));
		assertTrue(received.isEmpty());
	}

	@Test
	public void requestDataAnswersProductsFoundWithTitlesStripped() throws Exception {
		bindStore();
		connect();
		assertTrue(engine.a(3, new String[] { "gems", "coins", "noads", "gone" }, 2));
		// A second data call while the first is pending returns false.
		assertFalse(engine.a(3, new String[] { "gems" }, 1));
		assertTrue(engine.a(2, null, 0));

		awaitNotBusy();
		assertEquals(1, received.size());
		ProductData[] data = received.get(0);
		// The delivered array must match the logged line exactly, so the same data reached the
		// logged call.
		assertTrue(engineLog().contains("c_2.a(0, " + Arrays.deepToString(data) + ", false)"));
		// "gone" is not in the store, so three entries remain, in the order they were asked for.
		assertEquals(3, data.length);
		assertEquals("gems", data[0].mProduct);
		// The expected titles trace the stripping: "Gem Pack (My Game)" becomes "Gem Pack",
		// "Coins(X)" becomes "Coins", and "(No Ads)", which is wholly in parentheses, stays as it
		// is.
		assertEquals("Gem Pack", data[0].mTitle);
		assertEquals("100 gems", data[0].mDescription);
		assertEquals("$0.99", data[0].mPrice);
		assertEquals("Coins", data[1].mTitle);
		assertEquals("(No Ads)", data[2].mTitle);
	}

	@Test
	public void requestBeforeSetupIsReplayedAfterIt() throws Exception {
		bindStore();
		// With the activity stopped before connecting, the request yields nothing over a frame,
		// and gems arrives only after onStart.
		Lifecycle.gActors.onStop();
		engine.a(6, null, 0);
		assertTrue(engine.a(3, new String[] { "gems" }, 1));
		idle();
		assertTrue(received.isEmpty());
		assertTrue(engine.a(2, null, 0));

		Lifecycle.gActors.onStart();
		awaitNotBusy();
		assertEquals("gems", received.get(0)[0].mProduct);
	}

	@Test
	public void onePendingPurchaseEndedOnlyByItsOwnCancel() throws Exception {
		bindStore();
		connect();
		assertTrue(engine.a(4, "gems", 0));
		assertFalse(engine.a(4, "coins", 0));
		awaitPurchaseScreen();

		// A cancel and a failure for a product other than the pending one change nothing: nothing
		// is logged and the pending state remains.
		bridge.onPurchaseCanceled("coins");
		bridge.onPurchaseFailed("coins");
		idle();
		assertTrue(engineLog().isEmpty());
		assertTrue(engine.a(2, null, 0));

		// Only a result carrying the purchase request code ends the gems purchase; after that, a
		// coins purchase is accepted again.
		Lifecycle.gActors.onActivityResult(MainActivity.iabRequestCode, Activity.RESULT_CANCELED, null);
		await("c_2.a(1, gems, false)");
		assertTrue(engine.a(4, "coins", 0));
	}

	@Test
	public void purchaseFailuresReachTheEngine() throws Exception {
		bindStore();
		connect();
		// Not in the store
		assertTrue(engine.a(4, "gone", 0));
		await("c_2.a(2, gone, false)");

		// The store reports an error
		assertTrue(engine.a(4, "gems", 0));
		awaitPurchaseScreen();
		finishPurchase(new Intent().putExtra("RESPONSE_CODE", 6));
		await("c_2.a(2, gems, false)");

		// A signed purchase, but the engine gave no key to verify it with
		assertTrue(engine.a(4, "coins", 0));
		// The signed purchase echoes the payload that the purchase screen's intent carried.
		String payload = awaitPurchaseScreen().getStringExtra("developerPayload");
		String json = purchase("coins", payload);
		finishPurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
		await("c_2.a(2, coins, false)");
	}

	@Test
	public void restoreIsBusyUntilDoneAndGrantsNothingTheEngineCannotVerify() throws Exception {
		bindStore();
		connect();
		requestData(new String[] { "gems", "noads" }, 1);
		// Two owned purchases, both signed and carrying the bridge's payload, yet restore logs no
		// line for either of them.
		own("noads");
		own("gems");

		assertTrue(engine.a(5, null, 0));
		// A second restore while the first is still running returns false.
		assertFalse(engine.a(5, null, 0));
		assertTrue(engine.a(2, null, 0));
		awaitNotBusy();
		// One more frame after the busy state ends lets any queued response run before the log is
		// checked.
		idle();
		assertTrue(engineLog().isEmpty());
	}

	// The engine's part and the store's part

	void bindStore() {
		// Without this resolve info and service binding, the BIND intent would find no service, as
		// in withoutBillingServiceNothingIsAvailable.
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(BIND, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	void connect() {
		engine.a(6, null, 0);
		// One frame lets the responses queued during setup run.
		idle();
	}

	void requestData(String[] products, int consumables) throws Exception {
		engine.a(3, products, consumables);
		// Waits for product data, runs one more frame, then clears the log so later checks see
		// only new lines.
		await(new Callable<Boolean>() { public Boolean call() { return !received.isEmpty(); } });
		idle();
		ShadowLog.reset();
	}

	// The purchase screen closes; MainActivity hands its result to the actors.
	void finishPurchase(Intent data) {
		Lifecycle.gActors.onActivityResult(MainActivity.iabRequestCode, Activity.RESULT_OK, data);
	}

	Intent awaitPurchaseScreen() throws Exception {
		// The purchase screen starts through an intent sender; the test checks its request code,
		// then takes the started intent, whose extras hold sku and developerPayload.
		await(new Callable<Boolean>() { public Boolean call() { return shadowOf(app).peekNextStartedActivity() != null; } });
		assertEquals(MainActivity.iabRequestCode, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		return shadowOf(app).getNextStartedActivity();
	}

	void own(String sku) throws Exception {
		String json = purchase(sku, "u42");
		store.addPurchase(json, sign(json));
	}

	static String purchase(String sku, String payload) throws Exception {
		// The token joins the product and payload, e.g. "token-noadsu42", so owned purchases
		// differ in token as well as productId.
		return new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku + payload).put("developerPayload", payload).toString();
	}

	static String sign(String data) throws Exception {
		if (sKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKeys = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(sKeys.getPrivate());
		// Signs the UTF-8 bytes of the JSON and encodes them with Base64.NO_WRAP, so the signature
		// is a single line.
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatAppEngine")) {
			// Only c_2.a lines count, so other lines under the tag never make the log look
			// non-empty.
			if (item.msg.startsWith("c_2.a(")) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	// One frame: the bridge's queued responses run from its pre-render task.
	void idle() {
		FatApp.gMainThreadHandler.postFrameUpdate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void awaitNotBusy() throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return !engine.a(2, null, 0); } });
	}

	void await(final String engineLine) throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return engineLog().contains(engineLine); } });
	}

	void await(Callable<Boolean> done) throws Exception {
		// Polls up to 1000 times about 10 ms apart, roughly ten seconds plus frame time, then
		// fails with the log lines as its message.
		for (int i = 0; i < 1000 && !done.call(); ++i) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(engineLog().toString(), done.call());
	}
}
