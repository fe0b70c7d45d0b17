package cii.befrugalandroidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cii.befrugalandroidapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1537;
    public static final String VERSION_NAME = "4.3.207";
}
