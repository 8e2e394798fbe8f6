/*
 * An error card, built in client code or read from JSON, that sets the inherited display text and
 * primary action fields. Its error type picks the retry action: a feed failure offers a reload,
 * and a feature failure offers a patient switch.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class ErrorFeedItem extends FeedItem {

    public enum ErrorType {
        /**
         * Gson maps the serialized values 0 and 1 to these constants.
         */
        @SerializedName("0")
        feedFailure,

        @SerializedName("1")
        featureFailure
    }

    private ErrorType _errorType;

    public ErrorFeedItem() {}

    public ErrorFeedItem(ErrorType errorType) {
        this._errorType = errorType;
    }

    public ErrorFeedItem(ErrorType errorType, String displayText) {
        this._errorType = errorType;
        this._displayText = displayText;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_error;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

    public void setDisplayText(String text) {
        _displayText = text;
    }

    /**
     * Each action gets an empty icon key and id. With a null error type, as after the no-arg
     * constructor, the primary action is left unchanged.
     */
    public void setErrorAction(String actionTitle) {
        if (_errorType == ErrorType.feedFailure) {
            _primaryAction = new Action("reload", actionTitle, Action.ActionUriType.RELOAD, "");
        } else if (_errorType == ErrorType.featureFailure) {
            _primaryAction = new Action("patientSwitch", actionTitle, Action.ActionUriType.PATIENT_SWITCH, "");
        }
    }

}
