/*
 * Maps request and response format values to freshly created processor objects, so callers pick a
 * wire format without naming a concrete processor class. The response side also passes the
 * caller's result type and an optional user context into the processors that take them.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.CloudIdPFormResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.DataResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.FormPostRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

public final class WebProcessorProvider
{
    /**
     * A new processor is built on every call; a format with no case below falls through to null,
     * and a null argument throws NullPointerException at the switch.
     */
    public static IWebRequestProcessor createRequestProcessor(RequestFormat requestFormat)
    {
        switch (requestFormat)
        {
            case JSON:
                return new JsonRequestProcessor();
            case Get:
                return new GetRequestProcessor();
            case FormPost:
                return new FormPostRequestProcessor();
        }
        return null;
    }

    public static IWebResponseProcessor createResponseProcessor(ResponseFormat responseFormat, Class responseType)
    {
        // Passes a null context, so the JSON and Data processors built this way get no user
        // context.
        return createResponseProcessorForContext(responseFormat, responseType, null);
    }

    public static IWebResponseProcessor createResponseProcessorForContext(ResponseFormat responseFormat, Class responseType, UserContext userContext)
    {
        switch (responseFormat)
        {
            case JSON:
                return new MyChartJsonResponseProcessor(responseType, userContext);
            case JSONWrappedBedside:
                return new BedsideJsonResponseProcessor(responseType);
            // The Data processor takes only the context; responseType is not passed to it, nor to
            // the CloudIdPForm processor.
            case Data:
                return new DataResponseProcessor(userContext);
            case CloudIdPForm:
                return new CloudIdPFormResponseProcessor();

        }
        return null;
    }

}
