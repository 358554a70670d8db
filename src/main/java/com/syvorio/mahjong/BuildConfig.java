package com.syvorio.mahjong;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvorio.pocket_sports_free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pocketSportsFreeGoogle";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "5.5";
  // Fields from product flavor: pocketSportsFreeGoogle
  public static final String BUILD_INFO = "2015/09/27 11:58:09";
  public static final String FLAVOR_cost = "free";
  public static final String FLAVOR_market = "google";
  public static final String FLAVOR_model = "pocketSports";
}
