package org.braletia.game;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.braletia.game";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v0.7.0";
    public static final int VERSION_CODE = 29_901_618;

    public static final int DATA_VERSION = 4;
}
