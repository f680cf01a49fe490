// Stand-in for the IronSource ad SDK's interstitial listener (InterstitialListener, shipped as
// d.f.c.g1.o).
package d.f.c.g1;

import d.f.c.d1.c_2;

public interface o {
	void onInterstitialAdReady();
	void onInterstitialAdLoadFailed(c_2 error);
	void onInterstitialAdOpened();
	void onInterstitialAdClosed();
	void onInterstitialAdShowSucceeded();
	void onInterstitialAdShowFailed(c_2 error);
	void onInterstitialAdClicked();
}
