package com.brivitra.patientengagement.homepage.content.webservice.personalizedcontent;

/**
 * The sections of the personalized home feed.
 */
public enum SectionType {
    /** Items for today. */
    TODAY,
    /** Items picked for the person. */
    FOR_YOU,
    /** The rest of the feed. */
    FEED
}
