/*
 * Serializes a parameter map into a single JSON object and writes it as the request body. The
 * bytes are cached in body. setParameters clears the cache, getContentLength builds it when it is
 * empty, and writeTo always builds it before writing. Entries with null values are left out, and
 * an empty result becomes "{}". buildBody reads parameters directly, so setParameters must have
 * been given a map before the length is read or the body is written.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * IWebRequestProcessor implementation that sends its parameters as JSON.
 */
public class JsonRequestProcessor implements IWebRequestProcessor {

    /**
     * Cached UTF-8 JSON body. Null means it needs to be built.
     */
    private byte body[];
    private Map parameters;

    private void buildBody() {
        Gson gson = GsonUtil.getGson();
        StringBuilder sb = new StringBuilder();
        // Keys are cast to String, and members follow the map's iteration order.
        for (String paramName : (Set<String>) this.parameters.keySet()) {
            Object paramValue = this.parameters.get(paramName);
            if (paramValue != null) {
                // All parameters are written as the members of one object. For example, {"id": 5}
                // becomes {"id":5}. The name is written as given, and the value is serialized with
                // Gson.
                sb.append(sb.length() == 0 ? "{\"" : ",\"");
                sb.append(paramName);
                sb.append("\":");
                // Gson serializes the value, so strings are quoted and escaped and nested maps,
                // lists and objects become nested JSON.
                sb.append(gson.toJson(paramValue));
            }
        }
        // If every value was null, nothing was appended, so the whole body is "{}". Otherwise only
        // the closing brace is needed.
        sb.append(sb.length() == 0 ? "{}" : "}");
        try {
            body = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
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
        // Returns 0 if encoding the body failed.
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
            // The body is rebuilt on every write so that it reflects the current parameters.
            buildBody();
            try {
                outStream = new BufferedOutputStream(outStream);
                outStream.write(body);
                // Closing the buffered wrapper flushes the bytes and closes the underlying stream.
                // The finally block closes it again if the write failed.
                outStream.close();
            } catch (IOException e) {
                throw new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, e,
                        this.getClass().getName());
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
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public void setParameters(HashMap formDataParams) {
        // The map is kept by reference, not copied.
        parameters = formDataParams;

        // Force a rebuild
        body = null;
    }

}
