package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Response formats of the supported network requests.
 */
public enum ResponseFormat {
    /**
     * The response is of a default format
     */
    Default,
    /**
     * The response should be JSON
     */
    JSON,
    /**
     * The response should be JSON, but is wrapped
     */
    JSONWrappedBedside,
    /**
     * The response is not JSON
     */
    Data,
    /**
     * The CloudIdP form response
     */
    CloudIdPForm
}
