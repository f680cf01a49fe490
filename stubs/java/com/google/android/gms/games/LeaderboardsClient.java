// Stand-in for Play Games' LeaderboardsClient: keeps the last score submitted to each leaderboard
// in memory; the leaderboard screens it names are Play Games' own, not part of this build.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class LeaderboardsClient {

	public final Map<String, Long> mScores = new LinkedHashMap<>();

	LeaderboardsClient() {
	}

	public synchronized void submitScore(String leaderboardId, long score) {
		mScores.put(leaderboardId, score);
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms"), null);
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").setPackage("com.google.android.gms")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId), null);
	}
}
