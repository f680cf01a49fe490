package com.welletec.android.template;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welletec.flicksoccer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.4_16";
  // Fields from product flavor: googleplay
  public static final boolean SANDBOX = false;
  public static final boolean GOOGLEPLAY = true;
  public static final boolean AMAZON = false;
}
