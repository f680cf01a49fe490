package com.welletec.android.library.audiostub;

/**
 * Told by the ResourceManager when a resource it inserted can be used, and when it must stop
 * using it.
 */
public interface ResourceUser
{
	void ResourceReady(AudioResource ready);

	void ResourceNotReady(AudioResource notReady);
}
