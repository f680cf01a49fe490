// Stand-in for the IronSource ad SDK's offer wall listener (OfferwallListener, shipped as
// d.f.c.g1.w).
package d.f.c.g1;

import d.f.c.d1.c_2;

public interface w {
	void onOfferwallAvailable(boolean available);
	void onOfferwallOpened();
	void onOfferwallShowFailed(c_2 error);
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOfferwallCreditsFailed(c_2 error);
	void onOfferwallClosed();
}
