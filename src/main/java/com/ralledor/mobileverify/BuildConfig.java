package com.ralledor.mobileverify;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralledor.mobileverify";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "shop";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0.0";
  public static final boolean IS_ADMIN_APP = false;
}
