package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;

/**
 * API class for interacting with a {@link WebService} for downloading images via URL.
 */

class URLImageWebServiceAPI {
    private static URLImageWebServiceAPI instance;

    /**
     * Lazily created on first call; the instance keeps no per-request state.
     */
    static URLImageWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new URLImageWebServiceAPI();
        }

        return instance;
    }

    /**
     * Build a WebService to download an image by URL.
     */
    WebService buildImageService(String url, Size size) {
        // Each call returns a new WebService whose ImageResponseProcessor is bound to the
        // requested size.
        WebService imageService = new WebService<>(true);
        imageService.setUrl(url);
        imageService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        imageService.setRequestProcessor(new GetRequestProcessor());
        imageService.setResponseProcessor(new ImageResponseProcessor(size));
        return imageService;
    }
}
