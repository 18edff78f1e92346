package com.ericsson.mediaroom.tv3client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_RELOAD_ON_NETWORK_CHANGE = false;
  public static final String APPLICATION_ID = "com.ericsson.mediaroom.tv3client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.20200813.398";
}
