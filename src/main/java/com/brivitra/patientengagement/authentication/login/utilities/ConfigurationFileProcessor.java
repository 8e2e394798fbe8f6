/*
 * Reads the whole response into one UTF-8 string, starts an XML pull parser on that string at its
 * first element, and lets LoginConfigurationFile fill itself from the parser. The same string is
 * kept on the result, so the cache can rebuild the configuration the same way later. An XML syntax
 * error becomes a response-parsing failure of the web service.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.util.Xml;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Parses an organization's login configuration file (XML) into a LoginConfigurationFile, keeping
 * the XML text as its cacheString so it can be stored and parsed again from the cache.
 */
class ConfigurationFileProcessor implements IWebResponseProcessor<LoginConfigurationFile> {
    @Override
    public Object getResponse(InputStream inputStream, Map<String, List<String>> headers) throws IOException, WebServiceFailedException {
        // The body is buffered in full before parsing because the raw text is needed again as the
        // cache string; chunks of 8192 bytes are copied until read returns -1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        String xml = bytes.toString(StandardCharsets.UTF_8.name());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // nextTag skips the XML declaration, comments and whitespace, so parseXML starts at
            // the root element.
            parser.nextTag();
            LoginConfigurationFile configurationFile = new LoginConfigurationFile();
            configurationFile.parseXML(parser);
            configurationFile.setCacheString(xml);
            return configurationFile;
        } catch (XmlPullParserException e) {
            // Only parser errors are wrapped; an IOException from reading the stream passes out
            // unchanged.
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
    }
}
