// Stand-in for the IronSource ad SDK's entry point (IronSource, shipped as d.f.c.c0): an ad network
// with nothing to show. It keeps what it is given (app key, user id, consent, listeners, settings)
// in memory, loads and shows nothing, and answers every load or show through the listeners it was
// handed, on the main thread, with "no ads to show". Nothing is sent anywhere.
package d.f.c;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import d.f.c.d1.c_2;
import d.f.c.g1.o;
import d.f.c.g1.w;
import d.f.c.g1.z;

public class c0 {

	private static String sAppKey;
	private static String sUserId;
	private static Boolean sConsent;
	private static boolean sAdaptersDebug;
	private static boolean sTrackNetworkState;
	private static z sRewardedVideoListener;
	private static w sOfferwallListener;
	private static o sInterstitialListener;

	private static c_2 noAds() {
		return new c_2(509, "No ads to show");
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** setUserId */
	public static void c(String userId) {
		sUserId = userId;
	}

	/** setRewardedVideoListener */
	public static void a(z listener) {
		sRewardedVideoListener = listener;
	}

	/** setOfferwallListener */
	public static void a(w listener) {
		sOfferwallListener = listener;
	}

	/** setInterstitialListener */
	public static void a(o listener) {
		sInterstitialListener = listener;
	}

	/** setAdaptersDebug */
	public static void a(boolean enabled) {
		sAdaptersDebug = enabled;
	}

	/** init: there is nothing to load, so rewarded video and the offer wall are reported unavailable. */
	public static void a(Activity activity, String appKey) {
		sAppKey = appKey;
		final z rewardedVideoListener = sRewardedVideoListener;
		final w offerwallListener = sOfferwallListener;
		post(new Runnable() {
			public void run() {
				if (rewardedVideoListener != null) {
					rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
				}
				if (offerwallListener != null) {
					offerwallListener.onOfferwallAvailable(false);
				}
			}
		});
	}

	/** onPause: nothing is running to pause. */
	public static void a(Activity activity) {
	}

	/** onResume: nothing is running to resume. */
	public static void b(Activity activity) {
	}

	/** setConsent */
	public static void b(boolean consent) {
		sConsent = consent;
	}

	/** shouldTrackNetworkState */
	public static void a(Context context, boolean track) {
		sTrackNetworkState = track;
	}

	/** isRewardedVideoAvailable */
	public static boolean c() {
		return false;
	}

	/** showRewardedVideo */
	public static void g() {
		final z listener = sRewardedVideoListener;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onRewardedVideoAdShowFailed(noAds());
				}
			}
		});
	}

	/** showRewardedVideo(placement) */
	public static void e(String placement) {
		g();
	}

	/** isInterstitialReady */
	public static boolean b() {
		return false;
	}

	/** loadInterstitial */
	public static void d() {
		final o listener = sInterstitialListener;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onInterstitialAdLoadFailed(noAds());
				}
			}
		});
	}

	/** showInterstitial */
	public static void e() {
		final o listener = sInterstitialListener;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onInterstitialAdShowFailed(noAds());
				}
			}
		});
	}

	/** showInterstitial(placement) */
	public static void d(String placement) {
		e();
	}

	/** isInterstitialPlacementCapped: no placement has a cap. */
	public static boolean a(String placement) {
		return false;
	}

	/** isRewardedVideoPlacementCapped: no placement has a cap. */
	public static boolean b(String placement) {
		return false;
	}

	/** getOfferwallCredits */
	public static void a() {
		final w listener = sOfferwallListener;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetOfferwallCreditsFailed(noAds());
				}
			}
		});
	}

	/** showOfferwall */
	public static void f() {
		final w listener = sOfferwallListener;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onOfferwallShowFailed(noAds());
				}
			}
		});
	}

	/** loadBanner: the failure goes to the layout's listener, unless the layout is destroyed first. */
	public static void b(final d0 banner) {
		post(new Runnable() {
			public void run() {
				if (banner.mListener != null) {
					banner.mListener.onBannerAdLoadFailed(noAds());
				}
			}
		});
	}

	/** destroyBanner: the layout is emptied and hears nothing more. */
	public static void a(d0 banner) {
		banner.removeAllViews();
		banner.mListener = null;
	}

	public static String getAppKey() {
		return sAppKey;
	}

	public static String getUserId() {
		return sUserId;
	}

	public static Boolean getConsent() {
		return sConsent;
	}

	public static boolean getAdaptersDebug() {
		return sAdaptersDebug;
	}

	public static boolean getTrackNetworkState() {
		return sTrackNetworkState;
	}
}
