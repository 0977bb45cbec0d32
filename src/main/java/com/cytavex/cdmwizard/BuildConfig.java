package com.cytavex.cdmwizard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.uk.citb.cdmwizard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "releaseApiCdm";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.0.4";
  public static final String API_KEY = "bearer YOUR_API_KEY";
  public static final String API_TYPE = "release";
  public static final String API_URL = "https://api.service.example/v1/";
  public static final String PLAY_LICENSE_KEY = "TODO";
  public static final String PREMIUM_PRODUCT_ID = "TODO";
  public static final boolean REQUIRE_QUESTIONS = true;
  public static final String FLAVOR_apiType = "releaseApi";
  public static final String FLAVOR_appId = "cdm";
}
