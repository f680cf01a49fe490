package com.welletec.android.modules;

/**
 * One ad network as AdModule drives it: requests from native code are handed to the network in
 * the slot they name.
 */
public interface AdNetwork
{
    void cacheOfferWall();
    void cacheRewardedVideo();
    void cacheInterstitial();

    void showOfferWall(String place);
    void launchRewardedVideoWithCurrency(String app, String user, String place);
    boolean hasInterstitial();
    void launchInterstitial(String app, String place);

    boolean canShowRewardedVideo(String place);
    boolean canShowInterstitial(String place);

    void checkVirtualCurrencyClient(String key);

    void playBillingResolution(int resultCode);
    void otherBillingResolution(int resultCode);
}
