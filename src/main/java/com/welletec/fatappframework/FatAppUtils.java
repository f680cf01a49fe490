package com.welletec.fatappframework;

public class FatAppUtils {

	/**
	 * A short name for an object in logs, e.g. "TemplateActivity@1b2c3d4", so that two instances
	 * of one class can be told apart.
	 */
	public static String getIdentityTail(Object object) {
		return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
	}
}
