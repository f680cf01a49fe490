package com.welletec.adframework;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.welletec.adframework";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "googleplayGoogleplayandironsrcIronsrcAggregate";
  public final static int VERSION_CODE = 1;
  public final static String VERSION_NAME = "1.0";
  // Fields from product flavor: googleplay
  public final static String FLAVOR_market = "googleplay";
  // Fields from product flavor: googleplayandironsrc
  public final static String FLAVOR_marketandmediation = "googleplayandironsrc";
  // Fields from product flavor: ironsrc
  public final static String FLAVOR_mediation = "ironsrc";
  // Fields from product flavor: aggregate
  public final static String FLAVOR_type = "aggregate";
}
