// Stand-in for the IronSource ad SDK's banner layout (IronSourceBannerLayout, shipped as
// d.f.c.d0): the view a banner ad is loaded into. The stand-in network never fills it.
package d.f.c;

import android.app.Activity;
import android.widget.FrameLayout;

import d.f.c.g1.b_2;

public class d0 extends FrameLayout {

	b_2 mListener;

	public d0(Activity activity) {
		super(activity);
	}

	public void setBannerListener(b_2 listener) {
		mListener = listener;
	}
}
