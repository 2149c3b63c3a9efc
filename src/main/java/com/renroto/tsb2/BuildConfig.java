package com.renroto.tsb2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renroto.tsb2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGoogle";
  public static final String FLAVOR_server = "prod";
  public static final String FLAVOR_store = "google";
  public static final int VERSION_CODE = 1060;
  public static final String VERSION_NAME = "1.7.3";
}
