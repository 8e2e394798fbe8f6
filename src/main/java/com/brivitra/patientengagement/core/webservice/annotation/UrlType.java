package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Kinds of server base URL a web service is built on.
 */
public enum UrlType {
    Interconnect
}
