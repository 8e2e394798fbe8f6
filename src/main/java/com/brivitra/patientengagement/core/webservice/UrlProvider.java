/*
 * Holds one process-wide table from UrlType to URL text, filled by setUrl and read back either as
 * text or as a java.net.URL.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlProvider {
    private static UrlProvider instance = null;

    private final Map urls = new HashMap<UrlType, String>();

    private UrlProvider() {}

    public static UrlProvider getInstance() {
        if(instance == null) instance = new UrlProvider();
        return instance;
    }

    public URL toUrl(UrlType urlType) {
        final String urlText = getUrlString(urlType);
        // Missing, empty or malformed text all yield null, so callers must check the result.
        if (StringUtils.isNullOrEmpty(urlText)) return null;
        try {
            return new URL(urlText);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getUrlString(UrlType urlType) {
        // Returns null for a type that was never set.
        return (String) urls.get(urlType);
    }

    public void setUrl(UrlType urlType, String url) {
        // A later call for the same type replaces the earlier URL.
        urls.put(urlType, url);
    }
}
