// Stand-in for Google Play services' AdvertisingIdClient, which Countly asks for the device's
// advertising ID by reflection: one random ID for the process, with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	private static final Info gInfo = new Info(UUID.randomUUID().toString());

	public static Info getAdvertisingIdInfo(Context context) {
		return gInfo;
	}

	public static final class Info {

		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
