package com.obbetia.icast.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvirel.mobile.icasting";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3000263;
  public static final String VERSION_NAME = "3.0.263.250207";
}
