package com.welletec.fatappframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.welletec.fatappframework";
  public static final String LIBRARY_PACKAGE_NAME = "com.welletec.fatappframework";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplayGoogleplayandironsrcIronsrcAggregate";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String FLAVOR_market = "googleplay";
  public static final String FLAVOR_marketandmediation = "googleplayandironsrc";
  public static final String FLAVOR_mediation = "ironsrc";
  public static final String FLAVOR_type = "aggregate";
}
