/*
 * Builds GET requests that download an SVG file from a URL and give its text back as an unparsed
 * SvgFile. One lazily created instance is shared. Each getService call builds a new WebService
 * with the shared user agent, a GET request processor, and a response processor that reads the
 * whole body as UTF-8 text.
 */
package com.brivitra.patientengagement.core.images.svg;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.svgrasterizer.SvgFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * API class for downloading an SVG image library by URL. The response is the unparsed
 * {@link SvgFile}; the caller parses it.
 */
public class URLSVGFileWebServiceAPI {
    private static URLSVGFileWebServiceAPI instance;

    /**
     * The instance is created on first use under the class lock, so concurrent first callers still
     * get the same instance.
     */
    public static synchronized URLSVGFileWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new URLSVGFileWebServiceAPI();
        }
        return instance;
    }

    public WebService<SvgFile> getService(String url) {
        WebService<SvgFile> service = new WebService<>(true);
        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new GetRequestProcessor());
        service.setResponseProcessor(new SvgFileResponseProcessor());
        return service;
    }

    private static class SvgFileResponseProcessor implements IWebResponseProcessor<SvgFile> {
        @Override
        public SvgFile getResponse(InputStream inputStream, Map<String, List<String>> headers) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 16 KB chunks until read returns -1 at the end of the stream, so the whole
            // body is held in memory before decoding.
            byte[] buffer = new byte[16384];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes only after all the bytes are collected, so a multi-byte UTF-8 character
            // split across two chunks still decodes correctly.
            return new SvgFile(out.toString(StandardCharsets.UTF_8.name()));
        }

        @Override
        public String getMimeType() {
            return "image/svg+xml";
        }
    }
}
