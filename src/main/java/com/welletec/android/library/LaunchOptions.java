/*
 * Runs a fixed series of pre-launch option pages and then hands control back through a callback
 * supplied by the caller. Each page is a Runnable that only sets the title and content of a Dialog
 * that advance() has just created. advance() alone creates, shows and dismisses dialogs. The
 * constructor calls advance(), so the first page appears as soon as the object is built. The
 * button listeners are inner classes that refer back to this instance, so the caller does not need
 * to keep a reference to it.
 */
package com.welletec.android.library;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletec.android.library.audiostub.ResourceManager;

import java.util.LinkedList;

/**
 * Shows a chain of option dialogs one at a time from a queue. Each page records a choice in a
 * static flag and then calls advance(), and mCompletionRunnable runs once the queue is empty. The
 * constructor queues the capability, sound and music pages, in that order.
 */
public class LaunchOptions
{
	/**
	 * Used to build every Dialog and every view on each page.
	 */
	private final Context mContext;
	private final Runnable mCompletionRunnable;

	/**
	 * Pages in display order; poll() removes each page as it is shown, so no page appears twice.
	 */
	private LinkedList<Runnable> mQueue;
	/**
	 * The dialog currently on screen, or null between pages; a page's run() writes into it, so it
	 * has to be created before run() is called.
	 */
	private Dialog mDialog;


	/**
	 * Page with two choices: AudioTrack stores false and OpenSL stores true in
	 * ResourceManager.gEnableOpenSLSound.
	 */
	private Runnable mSoundRunnable = new Runnable()
			{
				@Override
				public void run() {

					// mDialog is never null here, because advance() creates it immediately before
					// calling this page.
					mDialog.setTitle("Sound Options");
					
					LinearLayout layout = new LinearLayout(mContext);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(mContext);
					tv.setText("Sounds usually played with OpenSL. Try AudioTrack instead?");
					// setWidth takes pixels, so this text is 500 px wide on every screen density.
					tv.setWidth(500);
					tv.setPadding(4,0, 4, 10);
					layout.addView(tv);

					Button b = new Button(mContext);
					b.setText("AudioTrack");
					b.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							ResourceManager.gEnableOpenSLSound = false;
							advance();
						}
					});
					layout.addView(b);
					
					b = new Button(mContext);
					b.setText("OpenSL");
					b.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							ResourceManager.gEnableOpenSLSound = true;
							advance();
						}
					});
					layout.addView(b);

					mDialog.setContentView(layout);
				}
			};


	/**
	 * Page with three choices: MediaPlayer turns OpenSL music off, OpenSL turns it on with the
	 * music queue off, and OpenSL alt turns on both.
	 */
	private Runnable mMusicRunnable = new Runnable()
			{
				@Override
				public void run() {

					mDialog.setTitle("Music Options");
					
					LinearLayout layout = new LinearLayout(mContext);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(mContext);
					tv.setText("Can now play music using OpenSL. Needs more testing though...");
					tv.setWidth(500);
					tv.setPadding(4,0, 4, 10);
					layout.addView(tv);

					Button b = new Button(mContext);
					b.setText("MediaPlayer");
					b.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							// Only the music flag is cleared here; gEnableOpenSLMusicQueue keeps
							// whatever value it already had.
							ResourceManager.gEnableOpenSLMusic = false;
							advance();
						}
					});
					layout.addView(b);
					
					b = new Button(mContext);
					b.setText("OpenSL");
					b.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							ResourceManager.gEnableOpenSLMusic = true;
							ResourceManager.gEnableOpenSLMusicQueue = false;
							advance();
						}
					});
					layout.addView(b);

					b = new Button(mContext);
					b.setText("OpenSL alt");
					b.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							ResourceManager.gEnableOpenSLMusic = true;
							ResourceManager.gEnableOpenSLMusicQueue = true;
							advance();
						}
					});
					layout.addView(b);

					mDialog.setContentView(layout);
				}
			};


    /**
     * Stores Poor, OK and Good as 0, 1 and 2 in FatApp.gCapabilityInt.
     */
    private Runnable mCapabilityRunnable = new Runnable()
    {
        @Override
        public void run() {

            mDialog.setTitle("Device capability");

            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(mContext);
            tv.setText("No capability test yet, please choose...");
            tv.setWidth(500);
            tv.setPadding(4,0, 4, 10);
            layout.addView(tv);

            Button b = new Button(mContext);
            b.setText("Poor");
            b.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    FatApp.gCapabilityInt = 0;
                    advance();
                }
            });
            layout.addView(b);

            b = new Button(mContext);
            b.setText("OK");
            b.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    FatApp.gCapabilityInt = 1;
                    advance();
                }
            });
            layout.addView(b);

            b = new Button(mContext);
            b.setText("Good");
            b.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    FatApp.gCapabilityInt = 2;
                    advance();
                }
            });
            layout.addView(b);

            mDialog.setContentView(layout);
        }
    };

	
	/**
	 * The completion runnable runs on whichever thread handles the last button click, which is the
	 * thread that dispatches the dialog's clicks.
	 */
	public LaunchOptions(Context context, Runnable completionRunnable)
	{
		mContext = context;
		mCompletionRunnable = completionRunnable;
		
		mQueue = new LinkedList<Runnable>();
		// The order of these adds is the order in which the pages are shown.
		mQueue.add(mCapabilityRunnable);
		mQueue.add(mSoundRunnable);
		mQueue.add(mMusicRunnable);
		
		advance();
	}
	
	
	// Dismisses the current dialog and shows the next queued one, or completes when none are left.
	private void advance()
	{
		// Dismisses the old page before the next one is built, so at most one option dialog is
		// visible at a time.
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		
		Runnable r = mQueue.poll();
		
		if (r != null)
		{
			// Each page gets a new Dialog, so no title or content from the previous page carries
			// over.
			mDialog = new Dialog(mContext);
			
			r.run();

			// show() comes after run(), so the dialog is first displayed with its content already
			// in place.
			mDialog.show();
		}
		else
		{
			mCompletionRunnable.run();
		}
	}
}
