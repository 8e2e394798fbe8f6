package com.brivitra.patientengagement.core.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one request: URL query, URL, headers, body writer, response parser, result callbacks and
 * body length.
 */
interface IWebServiceTaskDescriptor<T> {

    public String getEncodedQuery();
    public String getUrl();

    public HashMap<String, String> getRequestHeaders();

    public void onSuccess(T model);
    public void onFailure(WebServiceFailedException failedException);

    public boolean hasBody();

    public Object parseResponse(InputStream in, Map<String, List<String>> headers) throws IOException;
    public void writeBody(OutputStream outputStream);

    public long getContentLength();

}
