/*
 * Forwards activity lifecycle callbacks to a client actor only while m_bPreconditionMet is true,
 * yet records the create/start/resume/focus state whether or not the precondition is met. When the
 * precondition becomes met, attach replays that recorded state into the client so it catches up.
 * When it is broken, detach unwinds it with pause, stop, focus loss and destroy. One-shot events
 * such as activity results, back presses and state saves are dropped while the precondition is
 * unmet.
 */
package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

public class LifecycleBuffer extends LifecycleActor {
	
	protected LifecycleActor 		mClient;
	/**
	 * Bundle from onCreate, held until it is delivered to the client so that a later attach can
	 * pass it on.
	 */
	private Bundle					mSavedInstanceState;
	
	private boolean					m_bHaveCreate;
	private boolean					m_bHaveRestart;
	private boolean					m_bHaveStart;
	private boolean					m_bHaveResume;
	private boolean					m_bHaveWindowFocus;
	public boolean					m_bPreconditionMet;
	
	public LifecycleBuffer( LifecycleActor client )
	{
		mClient = client;
	}
	
	protected void attach( LifecycleActor actor )
	{
		if( m_bHaveCreate ) {
			
			actor.onCreate( mSavedInstanceState );
			if( m_bHaveWindowFocus ) {
				actor.onWindowFocusChanged( m_bHaveWindowFocus );
			}
			if( m_bHaveRestart ) {
				actor.onRestart();
			}
			if( m_bHaveStart ) {
				actor.onStart();
				// Resume is replayed only inside a recorded start, keeping start before resume.
				if( m_bHaveResume ) {
					actor.onResume();
				}
			}
		}
	}
	
	protected void detach( LifecycleActor actor )
	{
		if( m_bHaveCreate ) {
			if( m_bHaveStart ) {
				if( m_bHaveResume ) {
					actor.onPause();
				}
				actor.onStop();
			}
			if( m_bHaveWindowFocus ) {
				actor.onWindowFocusChanged( false );
			}
			actor.onDestroy();
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( m_bPreconditionMet )
			mClient.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		if( m_bPreconditionMet )
			return mClient.onBackPressed();
		// While the precondition is unmet, a back press is reported as not handled.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_bHaveCreate = true;
		mSavedInstanceState = savedInstanceState;
		
		if( m_bPreconditionMet ) {
			mClient.onCreate( mSavedInstanceState );
			// Once delivered the bundle is dropped, so any later re-attach creates the client with
			// a null bundle.
			mSavedInstanceState = null;
		}
	}

	@Override
	public void onDestroy() {
		m_bHaveCreate = false;
		if( m_bPreconditionMet )
			mClient.onDestroy();
		mSavedInstanceState = null;
	}

	@Override
	public void onPause() {
		m_bHaveResume = false;
		if( m_bPreconditionMet )
			mClient.onPause();
	}

	@Override
	public void onRestart() {
		m_bHaveRestart = true;
		if( m_bPreconditionMet )
			mClient.onRestart();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if( m_bPreconditionMet )
			mClient.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		m_bHaveResume = true;
		if( m_bPreconditionMet )
			mClient.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if( m_bPreconditionMet )
			mClient.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		m_bHaveStart = true;
		if( m_bPreconditionMet )
			mClient.onStart();
	}

	@Override
	public void onStop() {
		m_bHaveStart = false;
		// Stop also clears the restart flag, so a replay after this point sends no onRestart until
		// the activity restarts again.
		m_bHaveRestart = false;
		if( m_bPreconditionMet )
			mClient.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		m_bHaveWindowFocus = hasFocus;
		if( m_bPreconditionMet )
			mClient.onWindowFocusChanged( hasFocus );
	}

	// Activating/Deactivating precondition.
	
	public void preconditionBroken() {
		if( m_bPreconditionMet ) {
			m_bPreconditionMet = false;
			detach( mClient );
		}
	}
	
	public void preconditionMet() {
		if( !m_bPreconditionMet ) {
			m_bPreconditionMet = true;
			attach( mClient );
		}
		// Cleared even when the precondition was already met, so the bundle reaches at most the
		// first attach.
		mSavedInstanceState = null;
	}
}
