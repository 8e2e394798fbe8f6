package com.brivitra.patientengagement.core.extensibility.models;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetExtensibleLinkResponse {

    @SerializedName("allowedHosts")
    private ArrayList<String> allowedHosts;

    @SerializedName("appStoreUrl")
    private String appStoreUrl;

    @SerializedName("isWebRTC")
    private boolean isWebRTC;

    @SerializedName("launchMode")
    private LaunchMode launchMode;

    /**
     * The JSON key is "Url" with a capital U, unlike the other keys. Renaming it stops the url
     * from being read.
     */
    @SerializedName("Url")
    private String url;

    /**
     * LAUNCH_INTERNAL (1) and LAUNCH_INTERNAL_EMBED (9) both count as internal. A null launchMode
     * does not.
     */
    private boolean isInternalLaunchMode() {
        return this.launchMode == LaunchMode.LAUNCH_INTERNAL || this.launchMode == LaunchMode.LAUNCH_INTERNAL_EMBED;
    }

    /**
     * Get the list of allowed hosts associated with this response
     * @return the allowedHosts
     */
    public ArrayList getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Get the app store url
     * @return the appStoreUrl
     */
    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    /**
     * Get whether the launch is RTC
     * @return isWebRTC
     */
    public boolean isWebRTC() {
        return isWebRTC;
    }

    /**
     * Get the launch mode
     * @return the launchMode
     */
    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    /**
     * Get the url
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Used to determine if the URL provided by the service does not match the allowed hosts
     * @return true if the host in the URL is not allowed
     */
    public boolean isHostNotAllowed() {
        // Defaults to allowed. An empty url, a url without a host, or a null or empty allowedHosts
        // list never blocks the launch.
        boolean isHostNotAllowed = false;

        if (!StringUtils.isNullOrEmpty(this.url)) {
            //Get the host of the url
            String hostToLaunch = Uri.parse(this.url).getHost();
            if (hostToLaunch != null && allowedHosts != null && !allowedHosts.isEmpty()) {
                //If there are allowed hosts, check whether the current host is allowed
                boolean isUrlInAllowedHostList = WebUtil.isAllowedHost(this.url, allowedHosts);
                if (!isUrlInAllowedHostList) {
                    isHostNotAllowed = true;
                }
            }
        }

        return isHostNotAllowed;
    }

    public ExtensibilityLaunchTypeEnum getLaunchType() {
        ExtensibilityLaunchTypeEnum launchTypeEnum = ExtensibilityLaunchTypeEnum.UNKNOWN;

        // without a package url or an app store url, this is a web link
        // that must start with either https:// or http://
        if (!StringUtils.nullToEmpty(this.getUrl()).startsWith("package=") && StringUtils.isNullOrEmpty(
                this.getAppStoreUrl())) {
            // it's either a mobile external link or url to launch some sort of internal web view
            if (StringUtils.nullToEmpty(this.getUrl()).startsWith("http://") || StringUtils.nullToEmpty(
                    this.getUrl()).startsWith("https://")) {
                if (this.isInternalLaunchMode() && !this.isHostNotAllowed()) {
                    launchTypeEnum = ExtensibilityLaunchTypeEnum.WEB_INTERNAL;
                } else {
                    launchTypeEnum = ExtensibilityLaunchTypeEnum.WEB_EXTERNAL;
                }
            }
        } else {
            // it's an external app
            launchTypeEnum = ExtensibilityLaunchTypeEnum.APP_EXTERNAL;
        }

        return launchTypeEnum;
    }

    /**
     * Launch modes returned by the web service
     */
    public enum LaunchMode {
        /**
         * Gson matches these string codes. An unmatched code leaves launchMode null, which counts
         * as not internal.
         */
        @SerializedName("1") LAUNCH_INTERNAL(1),
        @SerializedName("2") LAUNCH_EXTERNAL(2),
        @SerializedName("3") LAUNCH_EXTERNAL_TAB(3),
        @SerializedName("9") LAUNCH_INTERNAL_EMBED(9);

        private int value;

        LaunchMode(int value) {
            this.value = value;
        }

        /**
         * Returns the enum LaunchMode for a given int value.
         * @param value the int value to convert to an enum
         * @return the LaunchMode represented by the given value
         */
        public static LaunchMode getEnum(int value) {
            // Unlike Gson parsing, an unmatched value here yields LAUNCH_EXTERNAL, never null.
            for (LaunchMode launchMode: values()) {
                if (launchMode.getValue() == value) {
                    return launchMode;
                }
            }
            // Unknown values default to LAUNCH_EXTERNAL
            return LAUNCH_EXTERNAL;
        }

        public int getValue() {
            return value;
        }
    }
}
