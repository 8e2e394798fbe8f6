package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Request formats of the supported network requests.
 */
public enum RequestFormat {
    /**
     * The request is of a default format
     */
    Default,
    /**
     * The request uses the GET method.
     */
    Get,
    /**
     * The request will send data in the JSON format
     */
    JSON,
    /**
     * The request uses the FormPost method. Results in data being urlencoded in the body of the request.
     */
    FormPost
}
