// Stand-in for Play Games' AchievementsClient: keeps the player's unlocked achievements in
// memory; the achievements screen it names is Play Games' own, not part of this build.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {

	public final Set<String> mUnlocked = new LinkedHashSet<>();

	AchievementsClient() {
	}

	public synchronized void unlock(String id) {
		mUnlocked.add(id);
	}

	public Task<Intent> getAchievementsIntent() {
		return new Task<>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms"), null);
	}
}
