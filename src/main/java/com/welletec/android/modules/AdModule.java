/*
 * Bridges native requests to ad network objects. b receives numbered requests with positional
 * Object[] arguments and dispatches them either to entries of mNetworkInterfaces or to abstract
 * hooks that a subclass implements. bb answers the boolean can-show query. Results and queries
 * going back out pass through small helpers, each of which hands a response code and a packed
 * argument array to c. A subclass's init must fill mNetworkInterfaces before cache and show
 * requests do anything. Until then those requests are ignored or answered negatively.
 */
package com.welletec.android.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.NativeLibraries;

import java.io.IOException;

//Responsible for holding the information about the networks and talking to the relevant modules
//Responses to native code go through the native c method
abstract public class AdModule
{
    /**
     * These are the codes passed to c as the first argument. Each helper below pairs one code with
     * a fixed argument order; for example, kResponseAdNetworkHasCache carries the network index,
     * the ad type and the flag.
     */
    static final public int kResponseInitStateChanged = 0,
            kResponseAdNetworkHasCache = 1,
            kResponseAdNetworkResponded = 2,
            kResponseWaitForVideoReward = 3,
            kResponseVideoRewardReceived = 4,
            kResponseGetOfferWallCurrency = 5,
            kResponseIsVideoCurrencyPremium = 6,
            kResponseIsIdle = 7,
            kResponseBannerAdShowing = 8,
            kResponseOfferWallRewardReceived = 9;

    /**
     * These are the values of the request argument in b and bb. kRequestCanShow is handled only by
     * bb and has no effect in b.
     */
    public static final int	kRequestInit					= 0,
        kRequestCache					= 1,
        kRequestShow					= 2,
        kRequestCheckVirtualCurrencyClient				= 3,
        kRequestPlayBillingResolution					= 4,
        kRequestOtherBillingResolution					= 5,
        kRequestShowBanner                              = 6,
        kRequestHideBanner                              = 7,
        kRequestShowNetworkStatus                       = 8,
        kRequestCanShow                                 = 9,
        kRequestCacheBanner                             = 10,
        kRequestSetGDPRConsent                          = 11,
        kRequestSetListenToReachability                 = 12;

    public static final int
            kAD_TYPE_OFFER_WALL = 0,
            kAD_TYPE_REWARDED_VIDEO = 1,
            kAD_TYPE_INTERSTITIAL = 2,
            kAD_TYPE_BANNER = 3;

    /**
     * These are boxed Integer values, so they can go straight into the Object[] that
     * initStateResponse builds.
     */
    public static final Integer kInitState_NOT_CALLED = 0,
        kInitState_STARTED = 1,
        kInitState_FAILED = 2,
        kInitState_SUCCEEDED = 3;

    /**
     * Indexed by each network's row position in the init parameters. It is null until a subclass's
     * init assigns it, and any slot for a network the subclass does not create stays null.
     */
    AdNetwork[] mNetworkInterfaces;
    public String mVideoCurrencyName;

    /**
     * Both relink exceptions are only printed, so construction completes even when the relink step
     * fails.
     */
    AdModule() {
        try {
            NativeLibraries.PerformReLink(Lifecycle.gApplicationContext, "fatappads");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Handles requests coming from native code
    @Keep
    private void b(int request, Object[] params)
    {
        // Each request carries positional arguments in params, and the casts below fix their
        // types. Native code must box ints as Integer and booleans as Boolean, or a
        // ClassCastException is thrown here.
        switch(request) {
            case kRequestInit:
                // The outer array arrives as Object[], so each row is cast and copied into a new
                // String[][]. Casting the outer array directly would fail unless its runtime type
                // were already String[][].
                String[][] params_cast = new String[((Object[])params[0]).length][];
                for(int i = 0; i < ((Object[])params[0]).length;i++)
                {
                    params_cast[i] = (String[])((Object[])params[0])[i];
                }
                init(params_cast,(Boolean)params[1]);
                break;
            case kRequestCache:
                if(mNetworkInterfaces != null)
                {
                    // params[0] is the network index and params[1] the ad type. Banner and unknown
                    // types are ignored, and nothing is reported back while the networks are
                    // unset.
                    AdNetwork adNetwork = mNetworkInterfaces[(Integer)params[0]];
                    int adType = (Integer)params[1];

                    switch(adType) {
                        case kAD_TYPE_OFFER_WALL: {
                            adNetwork.cacheOfferWall();
                            break;
                        }
                        case kAD_TYPE_REWARDED_VIDEO: {
                            adNetwork.cacheRewardedVideo();
                            break;
                        }
                        case kAD_TYPE_INTERSTITIAL: {
                            adNetwork.cacheInterstitial();
                            break;
                        }
                    }
                }
                break;
            case kRequestShow: {
                int adType = (Integer) params[1];

                if (mNetworkInterfaces != null) {
                    AdNetwork adNetwork = mNetworkInterfaces[(Integer) params[0]];
                    switch (adType) {
                        case kAD_TYPE_OFFER_WALL: {
                            adNetwork.showOfferWall((String) params[2]);
                            break;
                        }
                        case kAD_TYPE_REWARDED_VIDEO: {
                            // The currency name is stored in the public field before the launch,
                            // so later code can read the currency of the last rewarded video
                            // request.
                            mVideoCurrencyName = (String) params[3];
                            adNetwork.launchRewardedVideoWithCurrency((String)params[2], mVideoCurrencyName, (String) params[4]);
                            break;
                        }
                        case kAD_TYPE_INTERSTITIAL: {
                            // If no interstitial is ready, a negative response is sent at once
                            // instead of launching.
                            if(!adNetwork.hasInterstitial()) {
                                setAdNetworkResponded(false);
                                break;
                            }
                            adNetwork.launchInterstitial((String)params[2],(String) params[3]);
                            break;
                        }
                    }
                } else {
                    // Before init, rewarded video and interstitial requests get an immediate
                    // negative response, while offer wall requests get none.
                    switch (adType) {
                        case kAD_TYPE_OFFER_WALL: {
                            break;
                        }
                        case kAD_TYPE_REWARDED_VIDEO: {
                            setAdNetworkResponded(false);
                            break;
                        }
                        case kAD_TYPE_INTERSTITIAL: {
                            setAdNetworkResponded(false);
                            break;
                        }
                    }
                }
                break;
            }
            case kRequestCheckVirtualCurrencyClient:
                if(mNetworkInterfaces != null) {
                    // Unlike cache and show, this path checks the slot for null, so a network that
                    // init did not create is skipped.
                    final AdNetwork adNetwork = mNetworkInterfaces[(Integer) params[0]];
                    if(adNetwork != null) {
                        adNetwork.checkVirtualCurrencyClient((String)params[1]);
                    }
                }
                break;
            case kRequestPlayBillingResolution:
                {
                    if (mNetworkInterfaces != null)
                    {
                        // The billing resolution goes to every non-null network, with params[0] as
                        // its Integer argument.
                        for (final AdNetwork adNetwork : mNetworkInterfaces)
                        {
                            if (adNetwork != null)
                            {
                                adNetwork.playBillingResolution((Integer) params[0]);
                            }
                        }
                    }
                }
                break;
            case kRequestOtherBillingResolution:
                {
                    if (mNetworkInterfaces != null)
                    {
                        for (final AdNetwork adNetwork : mNetworkInterfaces)
                        {
                            if (adNetwork != null)
                            {
                                adNetwork.otherBillingResolution((Integer) params[0]);
                            }
                        }
                    }
                    break;
                }
            case kRequestShowBanner:
                showBanner((Boolean)params[0]);
                break;
            case kRequestCacheBanner:
                cacheBanner();
                break;
            case kRequestHideBanner:
                hideBanner();
                break;
            case kRequestShowNetworkStatus:
                showNetworkStatus();
                break;
            case kRequestSetGDPRConsent: {
                boolean consent = (Boolean) params[0];

                // Consent is written to private preferences as 1 or 0 before the subclass applies
                // it. This step needs Lifecycle.gActivity to be set.
                SharedPreferences sharedpreferences = Lifecycle.gActivity.getSharedPreferences("com.welletec.android.trunk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("SHARED_CONSENT_STATUS", consent ? 1 : 0);
                editor.apply();

                setGDPRConsent(consent);

                break;
            }
            case kRequestSetListenToReachability: {
                boolean listenToReachability = (Boolean) params[0];
                setListenToReachability(listenToReachability);
                break;
            }
        }
    }

    // Answers the can-show query from native code; any ad type other than rewarded video or interstitial counts as showable
    @Keep
    private boolean bb(int request, Object[] params) {
        // Scans the networks in order and returns true at the first non-null one that can show the
        // requested type for params[1]. It returns false when the networks are unset, all null, or
        // none can show. For example, slots [null, X] where X cannot show a rewarded video give
        // false.
        switch(request) {
            case kRequestCanShow: {
                int adtype = (Integer)params[0];
                String of_type = (String)params[1];

                if(mNetworkInterfaces != null) {

                    for(int i = 0; i < mNetworkInterfaces.length;i++) {
                        if(mNetworkInterfaces[i] != null) {
                            switch (adtype) {
                                case kAD_TYPE_REWARDED_VIDEO: {
                                    if(mNetworkInterfaces[i].canShowRewardedVideo(of_type))
                                        return true;
                                    break;
                                }
                                case kAD_TYPE_INTERSTITIAL: {
                                    if(mNetworkInterfaces[i].canShowInterstitial(of_type))
                                        return true;
                                    break;
                                }
                                default:
                                    return true;
                            }
                        }
                    }
                }

                return false;
            }
        }

        return false;
    }

    abstract void init(String[][] params, boolean testAdMode);

    abstract void showNetworkStatus();
    abstract void cacheBanner();
    abstract void showBanner(boolean bottom);
    abstract void hideBanner();

    abstract void setGDPRConsent(boolean gdprConsent);

    abstract void setListenToReachability(boolean listenToReachability);

    public boolean isVideoCurrencyPremium()
    {
        // These queries pass no arguments and cast element 0 of the returned array, so they need a
        // non-empty array holding a value of the matching type.
        Object responseData[] = c(kResponseIsVideoCurrencyPremium, null);
        return (Boolean)(responseData[0]);
    }

    public boolean isIdle()
    {
        Object responseData[] = c(kResponseIsIdle, null);
        return (Boolean)(responseData[0]);
    }

    public String getOfferWallCurrency()
    {
        Object responseData[] = c(kResponseGetOfferWallCurrency, null);
        return (String)responseData[0];
    }



    /**
     * A linear search on the first column of each row that returns the first matching index, or -1
     * if none matches. For example, rows {{ironsource, key, user}} and the name ironsource give 0.
     */
    protected int findNetworkParams(String[][] params, String name)
    {
        for(int i = 0; i < params.length; i++)
        {
            if(params[i][0].equals(name))
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * The helpers below box their arguments into an Object[] in a fixed order per response code;
     * initStateResponse takes one of the kInitState values as initState.
     */
    void setAdNetworkHasCache(Integer adNetwork,Integer adType, Boolean hasCache)
    {
        c(kResponseAdNetworkHasCache, new Object[] {adNetwork, adType, hasCache});

    }
    void setAdNetworkResponded(Boolean responseReceived)
    {
        c(kResponseAdNetworkResponded, new Object[] {responseReceived});
    }
    void initStateResponse(Integer adNetwork,Integer initState,String detail)
    {
        c(kResponseInitStateChanged, new Object[] {adNetwork,initState,detail});
    }
    public void setWaitForVideoReward(Boolean waitForVideoReward, Boolean currencyPremium)
    {
        c(kResponseWaitForVideoReward, new Object[] {waitForVideoReward, currencyPremium});
    }
    public void setVideoRewardReceived(Double amount, String item, String metaData, Boolean transactionSucceeded)
    {
        c(kResponseVideoRewardReceived, new Object[] {amount, item, metaData, transactionSucceeded});
    }
    public void setOfferWallRewardReceived(Integer adNetworkId, Integer amount, boolean pending_transaction) {
        c(kResponseOfferWallRewardReceived, new Object[] {adNetworkId, amount, pending_transaction});
    }
    public void bannerAdShowing(boolean banner_showing, boolean bottom, int height)
    {
        c(kResponseBannerAdShowing, new Object[] {banner_showing, bottom, height});
    }

    /**
     * Passes any code and arguments through unchanged, for responses that have no dedicated
     * helper.
     */
    void response(int id, Object[] params)
    {
        c(id, params);
    }

    private native Object[] c(int responseCode, Object[] params);
}
