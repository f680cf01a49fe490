/*
 * Stand-in for appcompat's AppCompatImageView. Appcompat's AAR needs its resources merged by
 * Android's own build plugin, which this Maven build lacks; the splash only needs an ImageView.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

	public AppCompatImageView(Context context) {
		super(context);
	}
}
