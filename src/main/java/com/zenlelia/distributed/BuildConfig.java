package com.zenlelia.distributed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenlelia.distributed";
  public static final String BUILD_TYPE = "google";
  public static final String SHOP_NAME = "google";
  public static final int VERSION_CODE = 2025033001;
  public static final String VERSION_NAME = "3.20250330.01";
}
