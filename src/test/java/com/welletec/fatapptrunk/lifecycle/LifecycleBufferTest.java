/*
 * Checks that LifecycleBuffer holds back lifecycle calls until its precondition is met. Then it
 * replays the state it recorded, in order, and unwinds it in reverse when the precondition breaks.
 * It also checks that LifecycleMultiActor stops passing back presses at the first actor that
 * handles one.
 */
package com.welletec.fatapptrunk.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LifecycleBufferTest {

	/**
	 * Logs the name of each call that reaches it, and reports every back press as handled.
	 */
	static class Recorder extends DefaultLifecycleActor {
		final List<String> calls = new ArrayList<>();

		@Override public void onActivityResult(int request, int result, Intent data) { calls.add("result"); }
		@Override public boolean onBackPressed() { calls.add("back"); return true; }
		@Override public void onCreate(Bundle b) { calls.add("create"); }
		@Override public void onDestroy() { calls.add("destroy"); }
		@Override public void onPause() { calls.add("pause"); }
		@Override public void onRestart() { calls.add("restart"); }
		@Override public void onResume() { calls.add("resume"); }
		@Override public void onStart() { calls.add("start"); }
		@Override public void onStop() { calls.add("stop"); }
		@Override public void onWindowFocusChanged(boolean f) { calls.add("focus:" + f); }
	}

	@Test
	public void replaysTheRecordedStateInOrderAndUnwindsItInReverse() {
		Recorder client = new Recorder();
		LifecycleBuffer buffer = new LifecycleBuffer(client);
		buffer.onCreate(null);
		buffer.onStart();
		buffer.onResume();
		buffer.onWindowFocusChanged(true);
		buffer.onActivityResult(1, 2, null);
		// While the precondition is unmet, nothing reaches the client and back is reported as not
		// handled.
		assertFalse(buffer.onBackPressed());
		assertEquals(List.of(), client.calls);

		buffer.preconditionMet();
		// The replay puts focus right after create, and the activity result is not replayed at
		// all.
		assertEquals(List.of("create", "focus:true", "start", "resume"), client.calls);

		client.calls.clear();
		buffer.onPause();
		buffer.preconditionBroken();
		// Pause reaches the client, then breaking the precondition unwinds stop, focus loss and
		// destroy.
		assertEquals(List.of("pause", "stop", "focus:false", "destroy"), client.calls);

		// Restart is replayed only between onRestart and onStop
		client.calls.clear();
		buffer.onStop();
		buffer.onRestart();
		buffer.onStart();
		buffer.preconditionMet();
		// Only create, focus, restart and start come back; resume is absent because none was
		// recorded after the stop.
		assertEquals(List.of("create", "focus:true", "restart", "start"), client.calls);
	}

	@Test
	public void multiActorStopsBackAtTheFirstMemberThatHandlesIt() {
		LifecycleMultiActor actors = new LifecycleMultiActor();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		actors.addActor(first);
		actors.addActor(second);
		// The first actor returns true, so the second never hears of the back press.
		actors.onBackPressed();
		assertEquals(List.of("back"), first.calls);
		assertEquals(List.of(), second.calls);
	}
}
