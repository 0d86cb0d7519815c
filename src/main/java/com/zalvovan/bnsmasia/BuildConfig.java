package com.zalvovan.bnsmasia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvovan.bnsmasia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.02.008.1";
  public static final int VERSION_CODE = 202009;
}
