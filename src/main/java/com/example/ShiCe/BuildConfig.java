package com.example.ShiCe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.example.ShiCe.limited";
  public static final String FLAVOR = "limited";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "12.4";
  public static final long EXPIRY_TIME_MILLIS = 1789257600000L;
  public static final boolean SHOW_SPLASH_LOGS = true;
}
