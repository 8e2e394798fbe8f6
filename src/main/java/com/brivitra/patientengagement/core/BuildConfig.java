package com.brivitra.patientengagement.core;

/**
 * Build constants of the core library. This build is a release build, not an internal one.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_INTERNAL_BUILD = false;
}
