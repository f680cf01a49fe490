package com.welletec.android.library;

import com.welletec.android.library.audiostub.IMusicPool;

/**
 * Holds the music pool that MusicPlayer and MusicQueuePlayer play through; the ResourceManager
 * puts it here when it is made.
 */
public class MusicInterface
{
	public static IMusicPool gMusicPool;
}
