/*
 * Reads the server's reply after an offer is answered: the updated FastPassFeedItem, the
 * appointment CSN, the request type, the status and the display text. The type and the status
 * arrive as ints and are turned into enums only when their getters are called.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.google.gson.annotations.SerializedName;

/**
 * A class for exposing json fields for a response to a request to respond to an offer.
 */

public class RespondToOfferResponse {
    public enum ResponseStatus {
        UNKNOWN(-1), FAILURE(0), SUCCESS(1);
        private final int _value;

        ResponseStatus(int value) {
            _value = value;
        }

        /**
         * A linear search over the values; any number besides -1, 0 or 1, for example 2, gives
         * UNKNOWN rather than null.
         */
        public static ResponseStatus getEnumForValue(int value) {
            for (ResponseStatus enumVal : ResponseStatus.values()) {
                if (enumVal._value == value) {
                    return enumVal;
                }
            }
            return UNKNOWN;
        }
    }

    @SerializedName("FastPassFeedItem") private FastPassFeedItem _fastPassFeedItem;
    @SerializedName("AppointmentCSN") private String _appointmentCsn;
    @SerializedName("RequestType") private int _requestType;
    /**
     * If the JSON has no ResponseStatus, the int stays 0, so getResponseStatus reports FAILURE,
     * not UNKNOWN.
     */
    @SerializedName("ResponseStatus") private int _responseStatus;
    @SerializedName("StatusDisplayText") private String _statusDisplayText;

    public FastPassFeedItem getFastPassFeedItem() {
        return _fastPassFeedItem;
    }

    public FastPassFeedItem.RequestType getRequestType() {
        return FastPassFeedItem.RequestType.getEnumForValue(_requestType);
    }

    public ResponseStatus getResponseStatus() {
        return ResponseStatus.getEnumForValue(_responseStatus);
    }

    public String getStatusDisplayText() {
        return _statusDisplayText;
    }
}
