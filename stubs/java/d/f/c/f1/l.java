// Stand-in for the IronSource ad SDK's rewarded-video placement (Placement, shipped as
// d.f.c.f1.l): the reward a finished video pays, handed to onRewardedVideoAdRewarded.
package d.f.c.f1;

public class l {

	private final String mRewardName;
	private final double mRewardAmount;

	public l(String rewardName, double rewardAmount) {
		mRewardName = rewardName;
		mRewardAmount = rewardAmount;
	}

	/** The reward amount. */
	public double d() {
		return mRewardAmount;
	}

	/** The reward name. */
	public String e() {
		return mRewardName;
	}

	@Override
	public String toString() {
		return "reward: " + mRewardAmount + " " + mRewardName;
	}
}
