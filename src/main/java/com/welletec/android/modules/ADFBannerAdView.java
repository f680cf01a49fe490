package com.welletec.android.modules;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welletec.fatapptrunk.Lifecycle;

/**
 * Lays MainActivity's content out in a column with the banner container above or below it. The
 * container is made once and shared: ad networks add their banner views and layout listeners to it
 * once, and each activity's layout takes it over. It stays hidden until a banner is shown.
 */
public class ADFBannerAdView
{
    private static FrameLayout gBannerView;
    private static boolean gBannerAtTop;

    /**
     * Returns the view to set as the activity's content: the content view, taking all the height
     * the banner leaves, and the banner container.
     */
    public static View encloseForBannerPlacement(Activity activity, View contentView)
    {
        FrameLayout bannerView = getBannerView();
        ViewGroup oldParent = (ViewGroup) bannerView.getParent();
        if (oldParent != null)
        {
            oldParent.removeView(bannerView);
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        root.addView(bannerView, gBannerAtTop ? 0 : 1);
        return root;
    }

    /**
     * The container banners are added to. Its own layout parameters are LinearLayout ones, as the
     * column it sits in needs.
     */
    public static FrameLayout getBannerView()
    {
        if (gBannerView == null)
        {
            gBannerView = new FrameLayout(Lifecycle.gApplicationContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            gBannerView.setLayoutParams(params);
            gBannerView.setVisibility(View.GONE);
        }
        return gBannerView;
    }

    public static void showBannerView()
    {
        getBannerView().setVisibility(View.VISIBLE);
    }

    public static void hideBannerView()
    {
        getBannerView().setVisibility(View.GONE);
    }

    /**
     * Moves the container above the content (top) or below it.
     */
    public static void setBannerPosition(boolean top)
    {
        gBannerAtTop = top;
        FrameLayout bannerView = getBannerView();
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent != null)
        {
            parent.removeView(bannerView);
            parent.addView(bannerView, top ? 0 : parent.getChildCount());
        }
    }
}
