package com.sylefen.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylefen.aapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customerRelease";
  public static final int VERSION_CODE = 10052;
  public static final String VERSION_NAME = "1.4";

  public static final String BASE_HOST = "www.stay.example";
  public static final boolean IS_TEST_MODE = false;
}
