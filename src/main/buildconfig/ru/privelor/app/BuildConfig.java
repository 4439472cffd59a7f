package ru.privelor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.privelor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.4.3";
    public static final int VERSION_CODE = 31;
    public static final String AURA_API_BASE = "${aura.api.base}";
    public static final boolean HAS_FIREBASE = true;
}
