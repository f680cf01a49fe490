package com.welletec.android.library.viewmanager;

/**
 * A size as its longer side (major) and shorter side (minor), with rotationFromPortrait 0 when it
 * is portrait (or square) and 1 when it is landscape.
 */
class Dimensions {

	int major;
	int minor;
	int rotationFromPortrait;

	/**
	 * The core area of the splash image that must stay visible: unbounded, so that clamping it to
	 * the bitmap keeps the whole bitmap visible.
	 */
	Dimensions() {
		major = Integer.MAX_VALUE;
		minor = Integer.MAX_VALUE;
	}

	Dimensions(int width, int height) {
		major = Math.max(width, height);
		minor = Math.min(width, height);
		rotationFromPortrait = (width > height) ? 1 : 0;
	}
}
