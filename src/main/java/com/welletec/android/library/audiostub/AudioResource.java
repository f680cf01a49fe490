package com.welletec.android.library.audiostub;

/**
 * Something the ResourceManager holds for a ResourceUser, which is told when it becomes ready and
 * when it stops being ready.
 */
public interface AudioResource
{
}
