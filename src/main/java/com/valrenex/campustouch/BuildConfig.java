package com.valrenex.campustouch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrenex.campustouch.pkp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pkp";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.3.3";
}
