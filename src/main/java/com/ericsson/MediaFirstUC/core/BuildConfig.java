package com.ericsson.MediaFirstUC.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ericsson.MediaFirstUC.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armSdk";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from the variant
  public static final boolean buildIwediaOTTPlayer = false;
  // Fields from product flavor: abi
  public static final String FLAVOR_abi = "arm";
  // Fields from product flavor: player
  public static final String FLAVOR_player = "sdk";
}
