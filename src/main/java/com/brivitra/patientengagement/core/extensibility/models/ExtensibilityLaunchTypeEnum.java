package com.brivitra.patientengagement.core.extensibility.models;

/**
 * How an extensible link is launched.
 */
public enum ExtensibilityLaunchTypeEnum {
    UNKNOWN,
    /** In a web view inside the app. */
    WEB_INTERNAL,
    /** In the external browser. */
    WEB_EXTERNAL,
    /** In another app (or its app store page). */
    APP_EXTERNAL
}
