/*
 * Turns a JSON response body into an instance of responseType, using a Gson chosen for that type.
 * Session affinity from the response headers is applied through the superclass before anything
 * else. When the type is EmptyResponse, the stream is not read. When the parsed object implements
 * IResponseHeaderListener, it receives the session affinity cookie found in the headers. Malformed
 * JSON and read failures become a ResponseParsingError.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.EmptyResponse;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * An IWebResponseProcessor implementation that parses a JSON response
 */
public class MyChartJsonResponseProcessor<T> extends MyChartResponseProcessor<T> {

    /**
     * Target class for parsing. The reference EmptyResponse.class selects the path that skips
     * reading.
     */
    private Class responseType;

    /**
     * Constructs a new MyChartJsonResponseProcessor
     * @param responseType the Class to apply response parsing against
     * @param userContext The user context the reponse is being created under
     */
    public MyChartJsonResponseProcessor(Class responseType, UserContext userContext) {
        super(userContext);
        setResponseType(responseType);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object getResponse(InputStream stream, Map responseHeaders) throws WebServiceFailedException {
        // Handle session affinity from the response headers
        applySessionAffinity(responseHeaders);

        // This is an exact class comparison, so a subclass of EmptyResponse still goes through
        // Gson. On this path the stream is neither read nor closed here.
        if(responseType == EmptyResponse.class) {
            return new EmptyResponse();
        } else {
            Reader streamReader = null;
            Object response = null;
            // The Gson instance is looked up per type, so type-specific adapters can apply.
            Gson gson = GsonUtil.getGsonForType(responseType);
            streamReader = new BufferedReader(new InputStreamReader(stream));
            try {
                // Gson returns null for an empty stream, and null fails the instanceof check
                // below, so null is returned.
                response = gson.fromJson(streamReader, responseType);
                if(response instanceof IResponseHeaderListener) {
                    ((IResponseHeaderListener)response).setSessionAffinityCookie(this.findSessionAffinityCookie(responseHeaders));
                }
            } catch (JsonSyntaxException | JsonIOException e) {
                // Only Gson's syntax and I/O exceptions are wrapped here. Any other runtime
                // exception propagates unchanged.
                throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e, getClass().getName());
            } finally {
                try {
                    // Closing the reader also closes the response stream. A failure to close is
                    // only printed.
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
           return response;
        }
    }

    @Override
    public void setResponseType(Class responseType) {
        // Later calls change the type used by the next getResponse call.
        this.responseType = responseType;
    }


}
