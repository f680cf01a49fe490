/*
 * Implements AdModule for a single network, found by the name ironsource among the init rows. init
 * creates the wrapper and stores it in its slot, reports the init state as started, then succeeded
 * or failed, and registers pause and resume forwarding. Banner hooks reach the wrapper only once
 * its slot exists. Consent, reachability and status requests go straight to library calls.
 */
package com.welletec.android.modules;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

import d.f.c.c0;

public class IronSourceModule extends AdModule
{
    /**
     * This is static, so it is shared by all instances. init sets it to the matched row index or
     * -1, and the banner hooks check that it is non-negative.
     */
    public static int AD_NETWORK_IRONSOURCE = 0;

    @Keep
    @Override
    void init(String[][] params, boolean testAdMode)
    {
        // The array is sized to the row count so that indices match findNetworkParams results, and
        // only the matched slot is filled.
        mNetworkInterfaces = new AdNetwork[params.length];
        AD_NETWORK_IRONSOURCE = findNetworkParams(params, "ironsource");


        if (AD_NETWORK_IRONSOURCE>=0)
        {
            IronSourceWrapper isw = new IronSourceWrapper(this, testAdMode);
            mNetworkInterfaces[AD_NETWORK_IRONSOURCE] = isw;
            // Each row holds the name, the app key and the user id, in that order.
            String ironSourceAppKey = params[AD_NETWORK_IRONSOURCE][1];
            String ironSourceUserId = params[AD_NETWORK_IRONSOURCE][2];

            // On Amazon devices the advertising id is used as the user id when ad tracking is not limited
            if("Amazon".equals(Build.MANUFACTURER)) {
                ContentResolver cr = Lifecycle.gApplicationContext.getContentResolver();
                // The setting defaults to 2 when absent, so only an explicit 0 replaces the user
                // id with the advertising id.
                int limitAdTracking = android.provider.Settings.Secure.getInt(cr, "limit_ad_tracking", 2);
                if (limitAdTracking == 0) {
                    ironSourceUserId = android.provider.Settings.Secure.getString(cr, "advertising_id");
                }
            }

            try {
                // STARTED is reported with the app key as detail before the calls below, and
                // SUCCEEDED after them. A RuntimeException reports FAILED with its message; other
                // exceptions are not caught here.
                initStateResponse(AD_NETWORK_IRONSOURCE, kInitState_STARTED, ironSourceAppKey);
                if("Amazon".equals(Build.MANUFACTURER)) {
                    c0.c(ironSourceUserId);
                }
                // The wrapper's three delegate listeners are passed before the call that takes the
                // activity and the app key.
                c0.a(isw.mRewardedVideoDelegate.listener);
                c0.a(isw.mOfferWallDelegate.listener);
                c0.a(isw.mInterstitialDelegate.listener);
                c0.a(testAdMode);

                c0.a(Lifecycle.gActivity, ironSourceAppKey);

                // Pause and resume are forwarded with the current activity after the base actor's
                // handlers run.
                Lifecycle.gActors.addActor(new DefaultLifecycleActor()
                {
                    @Override
                    public void onPause()
                    {
                        super.onPause();
                        c0.a(Lifecycle.gActivity);
                    }
                    @Override
                    public void onResume()
                    {
                        super.onResume();
                        c0.b(Lifecycle.gActivity);
                    }
                });

                initStateResponse(AD_NETWORK_IRONSOURCE, kInitState_SUCCEEDED, "Succeeded");
            }
            catch(RuntimeException e) {
                initStateResponse(AD_NETWORK_IRONSOURCE, kInitState_FAILED, e.getLocalizedMessage());
            }
        }
    }
    @Override
    void showNetworkStatus() {
        d.f.c.c1.a.b(Lifecycle.gActivity);
    }

    @Override
    void cacheBanner() {
        // The cast holds because init stores only an IronSourceWrapper at this index.
        if(mNetworkInterfaces != null && AD_NETWORK_IRONSOURCE >= 0 && mNetworkInterfaces[AD_NETWORK_IRONSOURCE] != null) {
            ((IronSourceWrapper) mNetworkInterfaces[AD_NETWORK_IRONSOURCE]).cacheBanner();
        }
    }

    @Override
    void showBanner(boolean bottom) {
        if(mNetworkInterfaces != null && AD_NETWORK_IRONSOURCE >= 0 && mNetworkInterfaces[AD_NETWORK_IRONSOURCE] != null) {
            ((IronSourceWrapper) mNetworkInterfaces[AD_NETWORK_IRONSOURCE]).showBanner(bottom);
        }
    }

    @Override
    void hideBanner() {
        if(mNetworkInterfaces != null && AD_NETWORK_IRONSOURCE >= 0 && mNetworkInterfaces[AD_NETWORK_IRONSOURCE] != null) {
            ((IronSourceWrapper) mNetworkInterfaces[AD_NETWORK_IRONSOURCE]).hideBanner();
        }
    }

    @Override
    void setGDPRConsent(boolean consent)
    {
        c0.b(consent);
    }

    @Override
    void setListenToReachability(boolean listenToReachability)
    {
        c0.a(Lifecycle.gApplicationContext, listenToReachability);
    }
}
