/*
 * Declares three calls that each take a user context, a platform and a name, and each return a raw
 * IWebService with no response type.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Video endpoints built by {@link GeneratedVideoWebServiceAPI}.
 */
public interface IVideoWebServiceAPI {
    IWebService getVideoLink(UserContext context, String platform, String name);

    IWebService setVideoHandled(UserContext context, String platform, String name);

    IWebService logVideoView(UserContext context, String platform, String name);
}
