/*
 * Fans every lifecycle callback out to a list of member actors, reusing LifecycleBuffer's state
 * tracking so that members added later are brought up to the current state. The constructor
 * installs an anonymous client that loops over mMembers and then marks the precondition met, so
 * forwarding stays on from then on.
 */
package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 
 * The actor to add several LifecycleActors
 *
 */
public class LifecycleMultiActor extends LifecycleBuffer {

	ArrayList<LifecycleActor> mMembers = new ArrayList<LifecycleActor>();
	
	public LifecycleMultiActor() {
		super( null );
		mClient = new LifecycleActor() {

			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				for( LifecycleActor member : mMembers ) {
					member.onActivityResult(requestCode, resultCode, data);
				}
			}

			public boolean onBackPressed() {
				for( LifecycleActor member : mMembers ) {
					// Members are asked in list order, and the first one that handles the back
					// press ends the loop.
					if( member.onBackPressed() ) return true;
				}
				return false;
			}

			public void onCreate(Bundle savedInstanceState) {
				for( LifecycleActor member : mMembers ) {
					member.onCreate(savedInstanceState);
				}
			}

			public void onDestroy() {
				for( LifecycleActor member : mMembers ) {
					member.onDestroy();
				}
			}

			public void onPause() {
				for( LifecycleActor member : mMembers ) {
					member.onPause();
				}
			}

			public void onRestart() {
				for( LifecycleActor member : mMembers ) {
					member.onRestart();
				}
			}

			public void onRestoreInstanceState(Bundle savedInstanceState) {
				for( LifecycleActor member : mMembers ) {
					member.onRestoreInstanceState(savedInstanceState);
				}
			}

			public void onResume() {
				for( LifecycleActor member : mMembers ) {
					member.onResume();
				}
			}

			public void onSaveInstanceState(Bundle outState) {
				for( LifecycleActor member : mMembers ) {
					member.onSaveInstanceState(outState);
				}
			}

			public void onStart() {
				for( LifecycleActor member : mMembers ) {
					member.onStart();
				}
			}

			public void onStop() {
				for( LifecycleActor member : mMembers ) {
					member.onStop();
				}
			}

			public void onWindowFocusChanged(boolean hasFocus) {
				for( LifecycleActor member : mMembers ) {
					member.onWindowFocusChanged( hasFocus );
				}
			}
			
		};
		// Runs after mClient is assigned; because no lifecycle state has been recorded yet, attach
		// replays nothing here.
		preconditionMet();
	}
	
	public void addActor( LifecycleActor actor )
	{
		if( mMembers.contains( actor ) ) {
			throw new RuntimeException( "Actor already registered" );
		}
		
		mMembers.add( actor );
		// attach replays the recorded state into the new actor alone; for example, a member added
		// while the activity is resumed receives onCreate, onStart and onResume.
		attach( actor );
	}

	public void removeActor( LifecycleActor actor )
	{
		if( mMembers.remove( actor ) == false ) {
			throw new RuntimeException( "Actor was not registered" );
		}
		// Runs after removal from the list, so only this actor is unwound and the remaining
		// members get no extra calls.
		detach( actor );
	}
}
