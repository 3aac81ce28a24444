package com.evmero.agcampo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmero.agcampofree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 91;
  public static final String VERSION_NAME = "2.6.9";
  // Fields from build type: release
  public static final String STORAGE_TYPE = "SQLite";
  public static final String SYNC_URL = "http://api.site.example/test";
  public static final String PORTAL_URL = "http://site.example:80";
}
