package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

/**
 * Empty abstract base type.
 */
public abstract class AbstractFeedItemBase {
}
