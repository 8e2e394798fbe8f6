package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.GeneratedVideoWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Loads the links of the app's how-to videos and records that a video was opened and viewed.
 */
public class VideoResponseViewModel extends ViewModel {

    /**
     * The platform the videos are requested for.
     */
    private static final String PLATFORM = "Android";

    private static String videoId;
    private static String videoTypeId;

    /**
     * Requests the link of the named video. The live data receives the response, or null when the
     * request fails.
     */
    @SuppressWarnings("unchecked")
    public LiveData<VideoResponse> getVideoResponse(UserContext context, String videoName) {
        MutableLiveData<VideoResponse> liveData = new MutableLiveData<>();
        IWebService<VideoResponse> webService = GeneratedVideoWebServiceAPI.getInstance().getVideoLink(context, PLATFORM, videoName);
        webService.setCompleteListener(liveData::postValue);
        webService.setErrorListener(e -> liveData.postValue(null));
        webService.run();
        return liveData;
    }

    /**
     * Records that the named video was opened.
     */
    @SuppressWarnings("unchecked")
    public static void logVideoOpened(String videoName) {
        GeneratedVideoWebServiceAPI.getInstance().logVideoView(currentUserContext(), PLATFORM, videoName).run();
    }

    /**
     * Records that the named video was viewed, so it is not offered again.
     */
    @SuppressWarnings("unchecked")
    public static void markVideoViewed(String videoName) {
        GeneratedVideoWebServiceAPI.getInstance().setVideoHandled(currentUserContext(), PLATFORM, videoName).run();
    }

    /**
     * Sets the id of the video to show next.
     */
    public static void setVideoId(String id) {
        videoId = id;
    }

    /**
     * Sets the type id of the video to show next.
     */
    public static void setVideoTypeId(String typeId) {
        videoTypeId = typeId;
    }

    private static UserContext currentUserContext() {
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return applicationAPI == null ? null : applicationAPI.getUserContext();
    }
}
