package com.zenvarel.exoplayer2.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvarel.exoplayer2.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noDecoderExtensions";
  public static final int VERSION_CODE = 2012002;
  public static final String VERSION_NAME = "2.12.2_20230803";
  // Fields from the variant
  public static final boolean USE_DECODER_EXTENSIONS = false;
}
