package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns a response body into the result of a web service request.
 */
public interface IWebResponseProcessor<T> {
    Object getResponse(InputStream inputStream, Map<String, List<String>> headers) throws IOException, WebServiceFailedException;

    /** The accepted content type, or null for any. */
    default String getMimeType() {
        return null;
    }

    default void setResponseType(Class responseType) {
    }
}
