package com.dalvofen.ai;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://api.example/";
    public static final boolean BETA_AUTH_REQUIRED = true;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalvofen.ai";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.6.0";
}
