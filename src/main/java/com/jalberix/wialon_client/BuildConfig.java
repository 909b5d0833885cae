package com.jalberix.wialon_client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ae.sellforce.startracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wialonHosting_whiteLabel_aeSellforceStartracker";
  public static final int VERSION_CODE = 1380;
  public static final String VERSION_NAME = "1.11.1380";
  public static final String SDK_URL = "https://hst-api.wialon.com";
  public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
  public static final boolean IS_INTERNAL_GIS = false;
  public static final boolean TUTORIAL_ENABLED = false;
  public static final String FEEDBACK_EMAIL = "feedback@company.example";
  public static final boolean DASHBOARD_ENABLED = false;
  public static final String HELP_URL = null;
  public static final String MAPS_API = "Google";
  public static final String MAP_NAME = "WebGIS";
  public static final String CUSTOM_MENU_ITEM = "";
  public static final boolean HAS_OUR_GOOGLE_KEY = false;
}
