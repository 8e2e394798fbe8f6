package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a video link request: the URL of the video.
 */
public class VideoResponse {

    @SerializedName("VideoUrl")
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }
}
