package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns a request's parameters into what is sent: a body (when {@link #hasBody()}) of
 * {@link #getContentLength()} bytes, or the URL query returned by {@link #getEncodedQuery()}.
 */
public interface IWebRequestProcessor {
    /** True when the request sends a body. */
    boolean hasBody();

    /** Length in bytes of the body. */
    long getContentLength();

    /** The encoded URL query of the request, or null for none. */
    String getEncodedQuery();

    void writeTo(OutputStream outputStream) throws WebServiceFailedException;

    void setParameters(HashMap parameters);

    /** Content type of the body, or null when there is none. */
    String getMimeType();
}
