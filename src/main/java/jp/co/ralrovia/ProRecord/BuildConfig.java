package jp.co.ralrovia.ProRecord;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "jp.co.ralrovia.ProRecord";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1010;
  public static final String VERSION_NAME = "1.0.1";
}
