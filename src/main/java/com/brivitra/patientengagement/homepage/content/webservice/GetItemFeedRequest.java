/*
 * Builds the request body for fetching the home feed, telling the server which device capabilities
 * and display settings the app has. Gson writes each field under its SerializedName. The
 * constructor fills every field, copying some from its arguments and fixing the rest to constants.
 * It also captures the device's current time zone and date through TimeZoneInfo.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.google.gson.annotations.SerializedName;

/**
 * A class for exposing json fields to retrieve feed item list
 */
public class GetItemFeedRequest {
    @SerializedName("IsPersonalizedHomepageEnabled") private boolean _isPersonalizedHomepageEnabled;

    @SerializedName("PasscodeAvailable") private boolean _passcodeAvailable;
    @SerializedName("FingerprintAvailable") private boolean _fingerprintAvailable;
    @SerializedName("TouchIdAvailable") private boolean _touchIdAvailable;
    @SerializedName("FaceIdAvailable") private boolean _faceIdAvailable;

    @SerializedName("AvailableMyChartNowContexts") private String _availableMyChartNowContexts;
    @SerializedName("CareCompanionCompatible") private boolean _careCompanionCompatible;
    @SerializedName("ClientTimeZoneInfo") private TimeZoneInfo _timeZoneInfo;
    @SerializedName("SupportWebOnlyVideoVisit") private boolean _supportWebOnlyVideoVisit;
    @SerializedName("SupportMobileOnlyVideoVisit") private boolean _supportMobileOnlyVideoVisit;
    @SerializedName("WebSiteName") private String _websiteName;
    @SerializedName("CanArriveWithoutLocation") private boolean _canArriveWithoutLocation;
    @SerializedName("CurrentlyMonitoredAppointmentCsn") private String _currentlyMonitoredAppointmentCsn;
    @SerializedName("ShouldDisplayAppleWatchCard") private boolean _shouldDisplayAppleWatchCard;
    @SerializedName("ShortenHeaderStringsForMyChartNowContexts") private boolean _shortenHeaderStringsForMyChartNowContexts;
    @SerializedName("ShouldDisplayAppReviewCard") private boolean _shouldDisplayAppReviewCard;
    @SerializedName("ShouldReturnMessageFeedItem") private boolean _shouldReturnMessageFeedItem;
    @SerializedName("AppDisplayName") private String _appDisplayName;
    @SerializedName("SupportsEnhancedNotificationCard") private boolean _supportsEnhancedNotificationCard;

    @SerializedName("HealthConnectBackgroundAccessStatus") private int _healthConnectBackgroundAccessStatus;

    /**
     * Each call takes a fresh time zone snapshot, so a request built before midnight and sent
     * after it still carries the earlier date.
     */
    public GetItemFeedRequest(Context context,
                       boolean showWebOnlyHp,
                       boolean passcodeAvailable,
                       boolean fingerprintAvailable,
                       String contexts,
                       String websiteName,
                       String csn,
                       boolean shouldDisplayAppReviewCard,
                       boolean shouldReturnMessageFeedItem,
                       String appDisplayName,
                       IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus status){
        // The showWebOnlyHp argument is what sets the IsPersonalizedHomepageEnabled flag.
        _isPersonalizedHomepageEnabled = showWebOnlyHp;
        _passcodeAvailable = passcodeAvailable;
        _fingerprintAvailable = fingerprintAvailable;
        // Touch ID, Face ID, the watch card and web-only video are always reported unsupported,
        // whatever the device offers.
        _touchIdAvailable = false;
        _faceIdAvailable = false;
        _availableMyChartNowContexts = contexts;
        // Care companion, mobile video, arriving without a location and the enhanced notification
        // card are always reported supported; these are fixed values, not arguments.
        _careCompanionCompatible = true;
        _timeZoneInfo = new TimeZoneInfo(context);
        _supportWebOnlyVideoVisit = false;
        _supportMobileOnlyVideoVisit = true;
        _websiteName = websiteName;
        _canArriveWithoutLocation = true;
        // The CSN is copied as given and may be null when no appointment is being monitored.
        _currentlyMonitoredAppointmentCsn = csn;
        _shouldDisplayAppleWatchCard = false;
        _shortenHeaderStringsForMyChartNowContexts = false;
        _shouldDisplayAppReviewCard = shouldDisplayAppReviewCard;
        _shouldReturnMessageFeedItem = shouldReturnMessageFeedItem;
        _appDisplayName = appDisplayName;
        _supportsEnhancedNotificationCard = true;
        // The enum goes on the wire as its int from getValue, so a null status throws here.
        _healthConnectBackgroundAccessStatus = status.getValue();
    }
}
