package com.welletec.android.modules;

import android.app.Activity;

import d.f.c.d0;

/**
 * Builds the IronSource banner layout that a banner ad is loaded into.
 */
public class IronSourceBannerAdViewFactory
{
    public static d0 build(Activity activity)
    {
        return new d0(activity);
    }
}
