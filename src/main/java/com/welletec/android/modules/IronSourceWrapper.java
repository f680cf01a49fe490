/*
 * Connects one ad provider's callbacks and calls to IronSourceModule for four ad kinds: rewarded
 * video, interstitial, offer wall and banner. Each kind has an inner delegate that holds its own
 * state and a listener object, and the outer AdNetwork methods forward to these delegates. The
 * delegates call static methods on c0. Many listener callbacks re-post their work through
 * Lifecycle.gHandler, so controller updates about responses, cache and rewards run on that
 * handler's thread. Banner display follows OUT, LOADING and SHOWING states, driven by showBanner,
 * hideBanner, cacheBanner and the load callbacks.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

import d.f.c.c0;
import d.f.c.d0;
import d.f.c.d1.c_2;
import d.f.c.f1.l;
import d.f.c.g1.o;
import d.f.c.g1.w;
import d.f.c.g1.z;

public class IronSourceWrapper implements AdNetwork {
	
	/**
	 * Field initializers run before the constructor body, so mController is still null while these
	 * delegates are built. The delegates only read it later, from callbacks and calls. Building
	 * mBannerDelegate registers a lifecycle actor and a layout listener as a side effect.
	 */
	final MyRewardedVideoDelegate mRewardedVideoDelegate = new MyRewardedVideoDelegate();
	final MyInterstitialDelegate mInterstitialDelegate = new MyInterstitialDelegate();
	final MyOfferWallDelegate mOfferWallDelegate = new MyOfferWallDelegate();
	final MyBannerDelegate mBannerDelegate = new MyBannerDelegate();
	
	/**
	 * The reward callback and the close callback may arrive in either order. mWaitingForReward and
	 * mPlacement reconcile the two so that the controller gets one result per launch.
	 */
	class MyRewardedVideoDelegate {
		
		final z listener = new z() {
			
			@Override
			public void onRewardedVideoAdShowFailed(c_2 error) {
				MyLog( "AdFramework-ironSource:RewardedVideo:onRewardedVideoShowFail:" +error );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkResponded(false);
					}
				});
			}

			@Override
			public void onRewardedVideoAdOpened() {}

			@Override
			public void onRewardedVideoAdClosed() {
				MyLog( "AdFramework-ironSource:RewardedVideo:onRewardedVideoAdClosed" );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						// Close with no placement stored yet means the reward has not come. The
						// flag is set, and the reward is given 2000 ms to arrive. If it arrives in
						// time, onRewardedVideoAdRewarded finishes the job and clears the flag, so
						// the timer below does nothing. If the timer wins, the controller is told
						// the network responded. For a non-premium currency it also receives an
						// amount of 0.0; for a premium currency no reward is sent.
						if (!mController.isIdle()) {
							if (mPlacement == null) {
								mWaitingForReward = true;
								Lifecycle.gHandler.postDelayed( new Runnable() {
									public void run() {
										if (mWaitingForReward) {
											mWaitingForReward = false;
											getOuter().mController.setAdNetworkResponded(true);
											if (!mController.isVideoCurrencyPremium()) {
												mController.setVideoRewardReceived(0.0, mController.mVideoCurrencyName, null, false);
											}
										}
									}
								}, 2000L);
							} else if (mPlacement != null && !mWaitingForReward) {
								getOuter().mController.setAdNetworkResponded(true);
								if (!mController.isVideoCurrencyPremium()) {
									mController.setVideoRewardReceived(1.0, mController.mVideoCurrencyName, null, false);
								} else {
									mController.setVideoRewardReceived(mPlacement.d(), mPlacement.e(), null, false);									
								}
								mPlacement = null;
							} 
						}
					}
				});
			}

			@Override
			public void onRewardedVideoAdStarted() {}

			@Override
			public void onRewardedVideoAdEnded() {}

			@Override
			public void onRewardedVideoAdRewarded(l placement) {
				MyLog( "AdFramework-ironSource:RewardedVideo:onRewardedVideoAdRewarded:" +placement );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						// When a close is already waiting, this pays immediately and clears
						// mWaitingForReward, which turns the pending 2000 ms timeout into a no-op.
						// Otherwise the stored placement is paid by the close callback.
						mPlacement = placement;
						if (mWaitingForReward) {
							mWaitingForReward = false;
							getOuter().mController.setAdNetworkResponded(true);
							if (!mController.isVideoCurrencyPremium()) {
								mController.setVideoRewardReceived(1.0, mController.mVideoCurrencyName, null, false);
							} else {
								mController.setVideoRewardReceived(mPlacement.d(), mPlacement.e(), null, false);									
							}
							mPlacement = null;
						} 
					}
				});
			}

			@Override
			public void onRewardedVideoAvailabilityChanged(boolean available) {
				if (available) {
					Lifecycle.gHandler.post( new Runnable() {
						public void run() {
							mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_REWARDED_VIDEO, true);
						}
					});
				} else {
					Lifecycle.gHandler.post( new Runnable() {
						public void run() {
							mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_REWARDED_VIDEO, false);
						}
					});
				}
			}

			@Override
			public void onRewardedVideoAdClicked(l placement) {
				MyLog( "AdFramework-ironSource:RewardedVideo:onRewardedVideoAdClicked:" +placement );
			}
			
		};

		boolean mWaitingForReward;
		l mPlacement;

		/**
		 * An empty place string becomes null and selects c0.g() instead of c0.e(place); a null
		 * place_in throws on length(). Both reward fields are reset first, so leftovers from an
		 * earlier show cannot pay this one. When c0.c() is false, the controller is told the
		 * network did not respond.
		 */
		void launchRewardedVideoWithCurrency(String app_key, String user_id_key, String place_in) {
			String place = (place_in.length() <= 0) ? null : place_in;
			
			mWaitingForReward = false;

			if (c0.c()) {
				mPlacement = null;
				if (place == null)
				{
					c0.g();
				} else {
					c0.e(place);
				}
				MyLog( "AdFramework-ironSource:launchRewardedVideoWithCurrency:RewardedVideo auto" );
			} else {
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkResponded(false);
					}
				});
				MyLog( "AdFramework-ironSource:launchRewardedVideoWithCurrency:Unavailable" );
			}
		}
		/**
		 * Only a true result is reported here. A false result reaches the controller only through
		 * onRewardedVideoAvailabilityChanged.
		 */
		void requestAvailability() {
			MyLog( "AdFramework-ironSource:requestAvailability:RewardedVideo auto" );
			if (c0.c()) {
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_REWARDED_VIDEO, true);
					}
				});
			}
		}
		final IronSourceWrapper getOuter() {
			return IronSourceWrapper.this;
		}

	};
	
	/**
	 * mNeedsResponse separates user-launched shows from background cache requests. mAdShown
	 * records a successful show, so the close callback can report whether an ad was actually seen.
	 */
	class MyInterstitialDelegate {
		final o listener = new o() {

			@Override
			public void onInterstitialAdClosed() {
				MyLog( "AdFramework-ironSource:Interstitial:onInterstitialClose" );
				// Both runnables go to the same handler, and the delayed one runs later. The
				// controller therefore reads mAdShown before requestInterstitial clears it 1000 ms
				// afterwards.
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkResponded(mAdShown);
					}
				});
				Lifecycle.gHandler.postDelayed( new Runnable() {
					public void run() {
						requestInterstitial();
					}
				}, 1000L);
			}

			@Override
			public void onInterstitialAdLoadFailed(c_2 error) {
				MyLog( "AdFramework-ironSource:Interstitial:onInterstitialLoadFailed:"+error );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						updateAvailability(false);
					}
				});
			}

			@Override
			public void onInterstitialAdOpened() {}

			@Override
			public void onInterstitialAdReady() {
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						updateAvailability(true);
						MyLog( "AdFramework-ironSource:Interstitial:onInterstitialAdReadyA IsReallyReady: "+(hasInterstitial() ? " YES" : " NO"));	
					}
				});
				// The second readiness log, 2000 ms later, is only scheduled when logging is on.
				if (mOutputToLog) {
					Lifecycle.gHandler.postDelayed( new Runnable() {
						public void run() {
							MyLog( "AdFramework-ironSource:Interstitial:onInterstitialAdReadyB IsReallyReady: "+(hasInterstitial() ? " YES" : " NO"));	
						}
					}, 2000L);
				}
			}

			@Override
			public void onInterstitialAdShowFailed(c_2 error) {
				MyLog( "AdFramework-ironSource:Interstitial:onInterstitialShowFailed:"+ error );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						// Failures are reported only after launchInterstitial. After a background
						// requestInterstitial, mNeedsResponse is false and the controller hears
						// nothing.
						if (mNeedsResponse) {
							getOuter().mController.setAdNetworkResponded(false);
						}
					}
				});
			}

			@Override
			public void onInterstitialAdClicked() {}

			@Override
			public void onInterstitialAdShowSucceeded() {
				MyLog( "AdFramework-ironSource:Interstitial:onInterstitialShowSuccess" );
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mAdShown = true;
					}
				});
			}
			
		};

		boolean mNeedsResponse;
		boolean mAdShown;
		
		private final void updateAvailability(boolean available) {
			mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_INTERSTITIAL, available);
		}
		
		boolean hasInterstitial() {
			return c0.b();
		}
		
		void launchInterstitial(String app_key,String place_in) {
			// An empty place string selects c0.e() instead of c0.d(place). The cache flag is
			// cleared right after the show call, so the controller sees nothing cached until
			// onInterstitialAdReady reports one.
			String place = (place_in.length() <= 0) ? null : place_in;

			mNeedsResponse = true;
			mAdShown = false;

			if (place != null) {
				c0.d(place);
			} else {
				c0.e();
			}
			updateAvailability(false);
		}

		/**
		 * Resets both flags, so a later show failure or close is treated as belonging to a
		 * background request until launchInterstitial sets them again.
		 */
		void requestInterstitial() {
			mNeedsResponse = false;
			mAdShown = false;
			MyLog( "AdFramework-ironSource:requestInterstitial:Interstitial request" );
			c0.d();
		}
		final IronSourceWrapper getOuter() {
			return IronSourceWrapper.this;
		}
	};

	class MyOfferWallDelegate {
		final w listener = new w() {

			@Override
			public void onGetOfferwallCreditsFailed(c_2 error) {
				MyLog( "AdFramework-ironSource:OfferWall:onGetOfferwallCreditsFail:" + error);
			}

			// Credits go straight to the controller on the calling thread, unlike the close and
			// failure callbacks, which are posted to the handler.
			@Override
			public boolean onOfferwallAdCredited(int credits, int total, boolean ios) {
				mController.setOfferWallRewardReceived(credits, total, ios);
				return true;
			}

			@Override
			public void onOfferwallAvailable(boolean available) {
			}

			@Override
			public void onOfferwallClosed() {
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkResponded(true);
					}
				});
			}

			@Override
			public void onOfferwallOpened() {
			}

			@Override
			public void onOfferwallShowFailed(c_2 error) {
				MyLog( "AdFramework-ironSource:OfferWall:onOfferwallShowFail:" + error);
				Lifecycle.gHandler.post( new Runnable() {
					public void run() {
						mController.setAdNetworkResponded(false);
					}
				});
			}

		};

		void checkVirtualCurrencyClient()
		{
			c0.a();
		}
		
		void launchOfferWall()
		{
			c0.f();
		}
	}

	/**
	 * Each delegate reads this shared controller when it reports responses, cache state, rewards
	 * and banner visibility.
	 */
	private final IronSourceModule mController;
	private final boolean mOutputToLog;
	
	IronSourceWrapper( IronSourceModule controller, boolean output )
	{
		mController = controller;
		mOutputToLog = output;
	}

	/**
	 * Writes under the tag "FatApp", and only when the constructor's output flag was true.
	 */
	void MyLog(String message) {
		if (mOutputToLog) {
			Log.i("FatApp", message);
		}
	}

	@Override
	public boolean canShowInterstitial(String place) {
		// Returns true exactly when c0.a(place) returns false; canShowRewardedVideo does the same
		// with c0.b(place).
		return !c0.a(place);
	}

	@Override
	public boolean canShowRewardedVideo(String place) {
		return !c0.b(place);
	}

	void cacheBanner() {
		mBannerDelegate.cacheBanner();		
	}

	@Override
	public void cacheInterstitial() {
		mInterstitialDelegate.requestInterstitial();		
	}

	@Override
	public void cacheOfferWall() {
	
	}

	@Override
	public void cacheRewardedVideo() {
		mRewardedVideoDelegate.requestAvailability();				
	}

	@Override
	public void checkVirtualCurrencyClient(String key) {
		mOfferWallDelegate.checkVirtualCurrencyClient();		
	}

	@Override
	public boolean hasInterstitial() {
		return mInterstitialDelegate.hasInterstitial();
	}

	void hideBanner() {
		mBannerDelegate.hideBanner();		
	}

	@Override
	public void launchInterstitial(String app, String place) {
		mInterstitialDelegate.launchInterstitial(app, place);		
	}

	@Override
	public void launchRewardedVideoWithCurrency(String app, String user, String place) {
		mRewardedVideoDelegate.launchRewardedVideoWithCurrency(app, user, place);
	}

	void showBanner(boolean top) {
		mBannerDelegate.showBanner(top);		
	}

	@Override
	public void showOfferWall(String place) {
		mOfferWallDelegate.launchOfferWall();		
	}

	@Override
	public void playBillingResolution(int resultCode) {
	}

	@Override
	public void otherBillingResolution(int resultCode) {
	}

	/**
	 * Listens to layout changes of the shared banner container so the shown banner can be resized.
	 * Unlike the other delegates, its load callbacks update state directly instead of posting to
	 * the handler.
	 */
	class MyBannerDelegate implements View.OnLayoutChangeListener {

		final d.f.c.g1.b_2 mBannerAdListener = new d.f.c.g1.b_2() {

			@Override
			public void onBannerAdLoadFailed(c_2 error) {
				MyLog( "AdFramework-IronSource:Banner:onBannerAdLoadFailed:"+error );
				mAdLoading = false;
				mAvailableAd = false;
				mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_BANNER, false);
				onAdLoadingStopped();
			}

			@Override
			public void onBannerAdLoaded() {
				MyLog( "AdFramework-IronSource:Banner:onBannerAdLoaded" );
				mAdLoading = false;
				mAvailableAd = true;
				mController.setAdNetworkHasCache(IronSourceModule.AD_NETWORK_IRONSOURCE, AdModule.kAD_TYPE_BANNER, true);
				onAdLoadingStopped();
			}

			@Override
			public void onBannerAdClicked() {}

			@Override
			public void onBannerAdLeftApplication() {}

			@Override
			public void onBannerAdScreenDismissed() {}

			@Override
			public void onBannerAdScreenPresented() {}
			
		};

		/**
		 * STATE_OUT means nothing shown and no load owned by a show request. STATE_LOADING means
		 * waiting for a load to finish. STATE_SHOWING means the container is visible.
		 */
		private final int STATE_OUT = 0;
		private final int STATE_LOADING = 1;
		private final int STATE_SHOWING = 2;
		private int mState = STATE_OUT;
		/**
		 * mAdLoading is true from c0.b(mBannerAdView) until a load callback arrives. mAvailableAd
		 * is true for a loaded ad that has not yet been presented.
		 */
		boolean mAdLoading;
		boolean mWantsBannerShown;
		boolean mAvailableAd;
		d0 mBannerAdView;
		boolean mShowAtTop;
		/**
		 * Scratch results for FindProperSize, reset on each layout pass that runs while the banner
		 * is shown.
		 */
		int mCalculatedHeight = 0;
		int mCalculatedWidth = 0;

		MyBannerDelegate() {
			// The banner view is created once the activity exists and is inserted at index 0 of
			// the container. onDestroy removes it, passes it to c0.a and resets the state, so
			// nothing refers to a view from the destroyed activity.
			Lifecycle.gActors.addActor(new DefaultLifecycleActor() {
				public void onCreate(Bundle savedInstanceState) {
					Activity activity = Lifecycle.gActivity;
					mBannerAdView = IronSourceBannerAdViewFactory.build(activity);
					mBannerAdView.setBannerListener(mBannerAdListener);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					ADFBannerAdView.getBannerView().addView(mBannerAdView, 0, params);
				}
				public void onDestroy() {
					ADFBannerAdView.getBannerView().removeView(mBannerAdView);
					c0.a(mBannerAdView);
					mAvailableAd = false;
					mAdLoading = false;
					mState = STATE_OUT;
					mBannerAdView = null;
				}
			});
			ADFBannerAdView.getBannerView().addOnLayoutChangeListener(this);			
		}

		/**
		 * Walks the view tree depth first, including the root. The largest height and the largest
		 * width are kept among drawing ViewGroups that are wider than tall and under 500 px high.
		 * For example, a 1080x2000 root is skipped, and a 1080x150 child gives height 150 and
		 * width 1080. The two maxima are tracked separately, so they can come from different
		 * views.
		 */
		private void FindProperSize(ViewGroup parent)
		{
			int height = parent.getHeight();
			int width = parent.getWidth();

			if ((!parent.willNotDraw()) && (height < width)) {
				if (height < 500) {
					mCalculatedHeight = (mCalculatedHeight < height) ? height : mCalculatedHeight;
					mCalculatedWidth = (mCalculatedWidth < width) ? width : mCalculatedWidth;
				}
			}

			for(int i=0;i<parent.getChildCount();i++)
			{
				View child = parent.getChildAt(i);
				if (child instanceof ViewGroup) {
					FindProperSize((ViewGroup) child);
				} else {
					MyLog( "AdFramework-IronSource:Banner:Non Viewgroup Item:"+child );
				}
			}
		}
		
		@Override
		public void onLayoutChange(View v, int l, int t, int r, int b,
				int oldl, int oldt, int oldr, int oldb) {
			int height = b - t;
			// Resizing happens only while shown and only when the container has a positive height.
			// If no view qualifies, both sizes stay 0 and the view gets a 0 by 0 layout, which is
			// then reported to the controller.
			if ((height > 0) && (mState == STATE_SHOWING)) {
				mCalculatedHeight = 0;
				mCalculatedWidth = 0;

				MyLog( "AdFramework-IronSource:Banner:Reported Height:"+height );
				FindProperSize((ViewGroup) v);
				MyLog( "AdFramework-IronSource:Banner:Recalculated Height:"+mCalculatedHeight );
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCalculatedWidth,mCalculatedHeight);
				params.gravity = Gravity.CENTER_HORIZONTAL;
								
				v.setLayoutParams(params);

				onBannerAdShowing(true, mShowAtTop, mCalculatedHeight);
			}
		}
				
		private void destroyBanner(boolean force) {
			// A forced call is needed from onAdLoadingStopped, because it has already set the
			// state to OUT. Either way the old view is removed and passed to c0.a. The controller
			// is told the banner is hidden with height 0, and a fresh view is built with the same
			// layout as in onCreate. The state always ends as OUT.
			if ((mState != STATE_OUT) || force) {
				ADFBannerAdView.hideBannerView();
				ADFBannerAdView.getBannerView().removeView(mBannerAdView);
				c0.a(mBannerAdView);
				onBannerAdShowing(false, mShowAtTop, 0);
				mAdLoading = false;
				mAvailableAd = false;
				mBannerAdView = IronSourceBannerAdViewFactory.build(Lifecycle.gActivity);
				mBannerAdView.setBannerListener(mBannerAdListener);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				ADFBannerAdView.getBannerView().addView(mBannerAdView, 0, params);
			}
			mState = STATE_OUT;
		}

		void onBannerAdShowing(boolean visible, boolean top_load, int height) {
			MyLog("AdFramework-IronSource:Banner:onBannerAdShowing:"+(visible ? "Yes" : "No" )+ " with height:" + height);			
			mController.bannerAdShowing(visible, top_load, height);
		}
		
		private void onAdLoadingStopped() {
			// Acts only while LOADING, so a load that ends after hideBanner does nothing. A loaded
			// but unwanted ad leaves mAvailableAd true, so the next showBanner presents it without
			// loading again.
			if (mState == STATE_LOADING) {
				mState = STATE_OUT;
				if (mAvailableAd) {
					// ad loaded: present it if wanted
					if (mWantsBannerShown) {
						presentBanner();
					}
				} else {
					// request failed: remove banner
					destroyBanner(true);
				}
			}
		}

		private void presentBanner() {
			// mAvailableAd is cleared because the loaded ad is now on screen. The next request
			// must load a new one.
			mState = STATE_SHOWING;
			ADFBannerAdView.setBannerPosition(mShowAtTop);
			ADFBannerAdView.showBannerView();
			mAvailableAd = false;
		}

		private void requestBanner() {
			// The state becomes LOADING before the checks. If a load is already in flight, its
			// callback drives the next step through onAdLoadingStopped.
			mState = STATE_LOADING;
			MyLog("AdFramework-IronSource:Banner:requestBanner");
			if (!mAdLoading) {
				MyLog("AdFramework-IronSource:Banner:requestBanner:not loading");
				if (!mAvailableAd) {
					mAdLoading = true;
					MyLog("AdFramework-IronSource:Banner:requestBanner:loadBanner");
					c0.b(mBannerAdView);
				} else {
					if (mWantsBannerShown) {
						presentBanner();
					}
				}
			}
		}

		void cacheBanner() {
			// Preloads only when idle, so it never starts a second load or replaces a shown
			// banner.
			if (!mAdLoading && !mAvailableAd && (mState != STATE_SHOWING)) {
				requestBanner();
			}
		}
		void hideBanner() {
			mWantsBannerShown = false;
			destroyBanner(false);
		}
		/**
		 * While showing, only the position changes. While loading, setting the wish and the
		 * position is enough, because onAdLoadingStopped presents it when the load ends.
		 */
		void showBanner(boolean top_load) {
			mWantsBannerShown = true;
			if ((mState == STATE_SHOWING) && (mShowAtTop != top_load)){
				ADFBannerAdView.setBannerPosition(top_load);
				mShowAtTop = top_load;
			}
			// When OUT, an ad that is already loaded is presented at once, and otherwise a load
			// starts. mShowAtTop is set first because presentBanner reads it.
			if (mState == STATE_OUT) {
				mShowAtTop = top_load;
				if (mAvailableAd) {
					presentBanner();
				} else {
					requestBanner();
				}
			} else if (mState == STATE_LOADING) {
				mShowAtTop = top_load;
			}
		}

		final IronSourceWrapper getOuter() {
			return IronSourceWrapper.this;
		}
	}

}
