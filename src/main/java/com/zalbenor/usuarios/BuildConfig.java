/*
 * Build constants of the release that users get: not a debug build, its version and the
 * backend's address.
 */
package com.zalbenor.usuarios;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    /** The manifest's versionName, shown on the splash screen. */
    public static final String VERSION_NAME = "1";
    /** The backend; the Java system property api.base.url points a run at another one. */
    public static final String BASE_URL = "https://api.zalbenor.example/api/";

    private BuildConfig() {
    }
}
