package com.welletec.android.library.audiostub;

import androidx.annotation.Keep;

/**
 * Names one music file of the app's: a path in its assets.
 */
public class MusicDataProxy
{
	public final String mFileName;

	@Keep
	public MusicDataProxy(String fileName)
	{
		mFileName = fileName;
	}
}
