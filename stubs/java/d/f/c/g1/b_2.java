// Stand-in for the IronSource ad SDK's banner listener (BannerListener, shipped as d.f.c.g1.b_2).
package d.f.c.g1;

import d.f.c.d1.c_2;

public interface b_2 {
	void onBannerAdLoaded();
	void onBannerAdLoadFailed(c_2 error);
	void onBannerAdClicked();
	void onBannerAdScreenPresented();
	void onBannerAdScreenDismissed();
	void onBannerAdLeftApplication();
}
