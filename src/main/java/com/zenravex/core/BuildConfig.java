package com.zenravex.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.zenravex.core";
  public static final String BUILD_TYPE = "release";
  public static final String ZENRAVEX_CORE_VERSION = "1.4.3";
}
