package com.bratenia;

/**
 * BuildConfig 占位文件
 * 该文件由 Android Gradle Plugin 在构建时自动生成
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bratenia";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.4";
    public static final int VERSION_CODE = 5;
    public static final String UPDATE_CHECK_URL = "https://app-updates.example/update.json";
}
