/*
 * Encodes a map of form fields as an application/x-www-form-urlencoded body and writes it to the
 * HTTP output stream. The encoded bytes are cached in body. setParameters clears the cache so that
 * the next getContentLength builds it again, and writeTo always builds it again before writing. A
 * null or empty map gives a zero-length body, and no query string is produced.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * IWebRequestProcessor implementation for url form encoded data
 */
public class FormPostRequestProcessor implements IWebRequestProcessor {

    /**
     * Cached encoded body. Null means it has not been built since the last setParameters call.
     */
    private byte body[];
    private Map parameters;

    /**
     * Pairs follow the map's iteration order. For example, {"a":"x y","b":null} encodes as
     * "a=x+y&b=", because URLEncoder turns a space into '+'. Keys are cast to String.
     */
    private void buildBody() {
        if (parameters == null || parameters.isEmpty()) {
            body = new byte[] {};
        } else {
            boolean firstParam = true;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry nvp : (Set<Map.Entry>) parameters.entrySet()) {
                if (!firstParam) {
                    sb.append("&");
                }

                String name = (String) nvp.getKey();
                Object value = nvp.getValue();
                try {
                    sb.append(URLEncoder.encode(name, "UTF-8"));
                    sb.append("=");
                    // A null value still produces the name and '=', with an empty value.
                    if (value != null) {
                        sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                firstParam = false;
            }
            try {
                // After URL encoding the text is ASCII, so its UTF-8 bytes match it one to one.
                body = sb.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public long getContentLength() {
        if(body == null) {
            buildBody();
        }
        // Returns 0 if the body could not be built.
        return body == null ? 0 : body.length;
    }

    @Override
    public String getEncodedQuery() {
        return null;
    }

    @Override
    public void writeTo(OutputStream httpOutStream) throws WebServiceFailedException {
        OutputStream outStream = httpOutStream;
        try {
            // The body is rebuilt here so that the bytes written match the current parameters,
            // even if getContentLength was never called.
            buildBody();
            try {
                outStream = new BufferedOutputStream(outStream);
                outStream.write(body);
                // Closing the buffered wrapper flushes it and closes the underlying stream. The
                // finally block closes that stream again in case the write failed first.
                outStream.close();
            } catch (IOException e) {
                // Write failures are reported as RequestParsingError, tagged with this class's
                // name.
                throw new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, e, this.getClass().getName());
            }
        } finally {
            if (httpOutStream != null) {
                try {
                    httpOutStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setParameters(HashMap formDataParams) {
        // The map is kept by reference, so later changes to it appear in the next build.
        parameters = formDataParams;

        // Force a rebuild
        body = null;
    }

    @Override
    public String getMimeType() {
        return "application/x-www-form-urlencoded";
    }
}
