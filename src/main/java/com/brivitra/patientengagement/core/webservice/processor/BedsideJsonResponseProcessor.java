/*
 * Reads the response as one JSON object, member by member. The "Response" member is deserialized
 * into the configured type with the shared Gson instance, and an "ErrorMessage" member is
 * captured. Members whose value is null are skipped, a few known members are read and discarded,
 * and all others are skipped. Read or syntax failures become a ResponseParsingError. After the
 * reader is closed, a captured error message is thrown as a WebServerError instead of returning
 * the payload.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * An IWebResponseProcessor implementation that expects a "Wrapped" JSON format,
 * with the payload in a "Response" field and an optional "ErrorMessage" field.
 */
public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    /**
     * Target class for the "Response" member. When it is null the payload is skipped, so
     * getResponse returns null unless an error message was found.
     */
    private Class responseType;

    /**
     * Create a BedsideJsonResponseProcessor that looks specifically for a given class type in the response
     * @param responseType The type to deserialize from the JSON response
     */
    public BedsideJsonResponseProcessor(Class responseType) {
        setResponseType(responseType);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object getResponse(InputStream stream, Map responseHeaders) throws WebServiceFailedException {
        Object response = null;
        JsonReader jsonReader = null;
        String errorMessage = null;
        try
        {
            Gson gson = GsonUtil.getGson();
            jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(stream)));
            // The top level must be an object. For example, a body that starts with '[' makes
            // beginObject throw IllegalStateException, which is reported below as a parsing error.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                // Null values are dropped before the switch, so the nextString calls never meet a
                // null token. For example, {"ErrorMessage":null} leaves errorMessage null and
                // raises no error.
                if(jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.skipValue();
                    continue;
                }

                switch (name) {
                    case "Response":
                        if (responseType != null) {
                            // fromJson consumes exactly the value at the reader's position, which
                            // leaves the reader on the next member name.
                            response = gson.fromJson(jsonReader, responseType );
                        } else {
                            jsonReader.skipValue();
                        }
                        break;
                    case "ErrorMessage":
                        // nextString also accepts a number, but an object or array here throws
                        // IllegalStateException, which becomes a parsing error.
                        errorMessage = jsonReader.nextString();
                        //get the error message here
                        break;
                    case "PatientFriendlyMessage":
                        jsonReader.nextString();
                        //intentionally do nothing with these
                        break;
                    case "PatientFriendlyMessageStringId":
                        jsonReader.nextString();
                        //intentionally do nothing with these
                        break;
                    case "StackTrace":
                        jsonReader.nextString();
                        //intentionally do nothing with these
                        break;
                    default:
                        jsonReader.skipValue();
                        //all other attributes intentionally ignored
                        break;
                }

            }
            jsonReader.endObject();
        } catch (IOException | JsonSyntaxException | JsonIOException | IllegalStateException e) {
            // Every read, syntax and token-order failure is wrapped the same way, with the cause
            // kept.
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch(IOException e) {
                // A failure to close is only printed, so it does not replace the parsed result or
                // an exception already thrown.
                e.printStackTrace();
            }
        }

        // This runs only after a full, successful parse, so an error takes priority over a
        // payload. For example, {"Response":{},"ErrorMessage":"x"} throws WebServerError with "x".
        if(errorMessage != null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, errorMessage);
        }

        return response;
    }

    @Override
    public void setResponseType(Class responseType) {
        this.responseType = responseType;
    }

}
