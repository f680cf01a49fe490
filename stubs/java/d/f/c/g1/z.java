// Stand-in for the IronSource ad SDK's rewarded-video listener (RewardedVideoListener, shipped as
// d.f.c.g1.z).
package d.f.c.g1;

import d.f.c.d1.c_2;
import d.f.c.f1.l;

public interface z {
	void onRewardedVideoAdOpened();
	void onRewardedVideoAdClosed();
	void onRewardedVideoAvailabilityChanged(boolean available);
	void onRewardedVideoAdStarted();
	void onRewardedVideoAdEnded();
	void onRewardedVideoAdRewarded(l placement);
	void onRewardedVideoAdShowFailed(c_2 error);
	void onRewardedVideoAdClicked(l placement);
}
