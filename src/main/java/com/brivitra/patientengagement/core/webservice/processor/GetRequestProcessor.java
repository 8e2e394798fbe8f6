/*
 * Holds the parameter map given to setParameters and turns it into a URL-encoded query string when
 * asked; the body methods report no body, zero length and no MIME type.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * IWebRequestProcessor implementation for GET requests: no body, the parameters go in the URL
 * query.
 */
public class GetRequestProcessor implements IWebRequestProcessor {

    /**
     * Iterated in HashMap order, so the order of query parameters is not fixed.
     */
    private Map parameters;

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Override
    public String getEncodedQuery() {
        // An unset or empty map gives null rather than "".
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : parameters.entrySet()) {
            Map.Entry nvp = (Map.Entry) o;
            if (sb.length() > 0) {
                sb.append("&");
            }
            try {
                // Keys are cast to String; values are encoded from their toString().
                sb.append(URLEncoder.encode((String) nvp.getKey(), "UTF-8"));
                sb.append("=");
                // A null value still writes its key and "=", e.g. a null a and b = "x y" give a=
                // and b=x+y.
                if (nvp.getValue() != null) {
                    sb.append(URLEncoder.encode(nvp.getValue().toString(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public void writeTo(OutputStream outputStream) {
    }

    @Override
    public void setParameters(HashMap parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getMimeType() {
        return null;
    }
}
