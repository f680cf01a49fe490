// Stand-in for the Flurry analytics SDK's FlurryEventRecordStatus: what logEvent answers.
package com.flurry.android;

public enum FlurryEventRecordStatus {
	kFlurryEventRecorded
}
