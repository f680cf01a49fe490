// Stand-in for Play Games' Games: hands out the achievements and leaderboards clients of a
// signed-in player, the same ones each time for the same account, so what they are given stays.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.WeakHashMap;

public class Games {

	private static final WeakHashMap<GoogleSignInAccount, AchievementsClient> gAchievements = new WeakHashMap<>();
	private static final WeakHashMap<GoogleSignInAccount, LeaderboardsClient> gLeaderboards = new WeakHashMap<>();

	public static synchronized AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
		AchievementsClient client = gAchievements.get(account);
		if (client == null) {
			client = new AchievementsClient();
			gAchievements.put(account, client);
		}
		return client;
	}

	public static synchronized LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		LeaderboardsClient client = gLeaderboards.get(account);
		if (client == null) {
			client = new LeaderboardsClient();
			gLeaderboards.put(account, client);
		}
		return client;
	}
}
