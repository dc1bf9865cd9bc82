/*
 * Fixed build constants: application id, release build type, empty flavor, version code 1001,
 * version name 1.0.1 and debug turned off.
 */
package com.velrero.user;

public final class AppBuildConfig {
  public static final String APPLICATION_ID = "com.velrero.user";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1001;
  public static final String VERSION_NAME = "1.0.1";
  public static final boolean DEBUG = false;
}
