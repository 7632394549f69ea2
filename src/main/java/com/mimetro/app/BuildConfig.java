package com.mimetro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mimetro.merakli";
  public static final String FLAVOR = "merakli";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.7.3";
  public static final boolean MERAKLI_EDITION = true;
  public static final String BUILD_TYPE = "release";
}
