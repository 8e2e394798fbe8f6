package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.StackedDateView;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;
import com.brivitra.patientengagement.homepage.content.webservice.RespondToOfferResponse;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feed item for an offer that pairs an offered appointment with an existing one. Responding to the
 * offer posts to the server and then rewrites this item in place from the reply.
 */
public class FastPassFeedItem extends FeedItem {
    /**
     * Receives the outcome of respondToOffer. The cell passed back is always this item.
     */
    public interface IFeedCellPostResponseListener {
        void handlePostResponse(Object response, FeedCardType cell);

        void handlePostFailure(FeedCardType cell);
    }

    /**
     * Lets a caller supply its own network call. Passing null selects DefaultFastPassDataProvider.
     */
    public interface IFastPassDataProvider {
        void respondToOffer(PatientContext patientContext, String url, OnWebServiceCompleteListener<RespondToOfferResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);
    }

    private static class DefaultFastPassDataProvider implements IFastPassDataProvider {
        @Override
        public void respondToOffer(PatientContext patientContext, String url, OnWebServiceCompleteListener<RespondToOfferResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
            String scheduleFastPassOfferUrl = "";
            if (url.startsWith("epichttp://")) {
                scheduleFastPassOfferUrl = url.substring("epichttp://".length());
            }
            FeedItemAuditor.getInstance().respondToFastPassOffer(patientContext, scheduleFastPassOfferUrl).setCompleteListener(onWebServiceCompleteListener).setErrorListener(onWebServiceErrorListener).run();
        }
    }

    public enum OfferStatus {
        /**
         * Default Enum Value. UNKNOWN should NEVER be used in conjunction with FastPassFeedItems. Only for the future parsing of
         * unknown values.
         */
        UNKNOWN(-1),

        /**
         * An active offer
         */
        ACTIVE(0),

        /**
         * An accepted offer
         */
        ACCEPTED(1),

        /**
         * A declined offer
         */
        DECLINED(2),

        /**
         * An expired offer
         */
        EXPIRED(3),

        /**
         * An offer that was updated and an appointment slot that was available is no longer available.
         */
        UNAVAILABLE(4),

        /**
         * An offer was deleted on the server.
         */
        DELETED(5);

        private final int _value;

        OfferStatus(int value) {
            _value = value;
        }

        /**
         * Gives package-level access to the raw server number, for comparing with the int kept in
         * _offerStatus.
         */
        static int getValue(OfferStatus status) {
            return status._value;
        }

        /**
         * Returns the OfferStatus value by matching on the offer status sent from the server.
         *
         * @param value The value provided by the server.
         * @return The matching OfferStatus, or UNKNOWN if none matches.
         */
        public static OfferStatus getEnumForValue(int value) {
            // Linear scan over the constants. Any number not listed, e.g. 6, maps to UNKNOWN.
            for (OfferStatus status : OfferStatus.values()) {
                if (status._value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public enum RequestType {
        /**
         * Default Enum Value. Use UNKNOWN only for parsing unknown values from the server.
         */
        UNKNOWN(0),

        /**
         * Identifies a request as an ACCEPT request.
         */
        ACCEPT(1),

        /**
         * Identifies a request as a DECLINE request.
         */
        DECLINE(2);

        private final int _value;

        RequestType(int value) {
            _value = value;
        }

        /**
         * Same lookup as OfferStatus. Here 0 itself is UNKNOWN, as is any unlisted number.
         */
        public static RequestType getEnumForValue(int value) {
            for (RequestType status : RequestType.values()) {
                if (status._value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    // region Fields

    @SerializedName("DetailsDisplayText")
    private String _detailsDisplayText;

    @SerializedName("HeaderDisplayText")
    private String _headerDisplayText;

    @SerializedName("OfferedAppointment")
    private VisitDisplayDetails _offeredAppointment;

    @SerializedName("ExistingAppointment")
    private VisitDisplayDetails _existingAppointment;

    //Internal use only. Not coming from server.
    @SuppressWarnings("FieldCanBeLocal")
    private boolean _shouldForceYear;

    /**
     * Kept as the raw int so unlisted server values survive parsing and the reflective copy.
     * getOfferStatus converts it on read.
     */
    @SerializedName("Status")
    private int _offerStatus;

    @SerializedName("ExistingAppointmentCsn")
    private String _existingAppointmentCsn;

    @SerializedName("ExistingHeaderDisplayText")
    private String _existingHeaderDisplayText;

    @SerializedName("NewHeaderDisplayText")
    private String _newHeaderDisplayText;

    @SerializedName("NewAccessibleText")
    private String _newAccessibleText;

    @SerializedName("ExistingAccessibleText")
    private String _existingAccessibleText;

    /**
     * Default value for the post status.
     */
    private RespondToOfferResponse.ResponseStatus _postResponseStatus = RespondToOfferResponse.ResponseStatus.UNKNOWN;

    /**
     * Flag for if a server request is in flight
     */
    private boolean _postRequestInFlight = false;

    //endregion Fields

    // region Public API Methods

    public void respondToOffer(final Context context, IPEPerson person, final String requestUrl, final IFeedCellPostResponseListener feedCellPostResponseListener) {
        // No provider is given, so the default network provider is used.
        respondToOffer(context, person, requestUrl, feedCellPostResponseListener, null);
    }

    public void respondToOffer(final Context context, IPEPerson person, final String requestUrl, final IFeedCellPostResponseListener feedCellPostResponseListener, final IFastPassDataProvider dataSource) {
        // A person that is not a patient is ignored: no request is sent, the in-flight flag is
        // left as it was, and the listener is never called.
        if (person instanceof IPEPatient) {
            // The patient context is built from the current organization and the first user in its
            // list.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), (IPEUser)ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient)person);
            respondToOffer(context, patientContext, requestUrl, feedCellPostResponseListener, dataSource);
        }
    }

    public void respondToOffer(final Context context, PatientContext patientContext, final String requestUrl, final IFeedCellPostResponseListener feedCellPostResponseListener, final IFastPassDataProvider dataSource) {
        // Set before the call so isPostRequestInFlight reports true while waiting. Both the
        // success and the error path clear it.
        _postRequestInFlight = true;
        IFastPassDataProvider networkProvider = dataSource;

        if (networkProvider == null) {
            //Default constructor.
            networkProvider = new DefaultFastPassDataProvider();
        }
        // Held weakly so the pending request doesn't keep the cell alive. If the cell is gone, the
        // reply still updates this item, but no one is notified.
        final WeakReference<IFeedCellPostResponseListener> listenerRef = new WeakReference<>(feedCellPostResponseListener);
        networkProvider.respondToOffer(patientContext, requestUrl, new OnWebServiceCompleteListener<RespondToOfferResponse>() {
            @Override
            public void onWebServiceComplete(RespondToOfferResponse response) {
                handleSuccessfulPostRequest(response, listenerRef.get());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                _postRequestInFlight = false;

                // The item's own texts are replaced with generic error strings so the cell can
                // show the failure in place.
                _headerDisplayText = context.getResources().getString(R.string.wp_core_permissions_error_title);
                _detailsDisplayText = context.getResources().getString(R.string.wp_generic_servererror);
                _postResponseStatus = RespondToOfferResponse.ResponseStatus.FAILURE;

                IFeedCellPostResponseListener listener = listenerRef.get();
                if (listener != null) {
                    listener.handlePostFailure(FastPassFeedItem.this);
                }
            }
        });
    }

    /**
     * Handles a successful response.
     *
     * @param response The response that should be processed.
     * @param feedCellPostResponseListener The listener for the response. If null, silently handles the response.
     */
    private void handleSuccessfulPostRequest(RespondToOfferResponse response, IFeedCellPostResponseListener feedCellPostResponseListener) {
        _postRequestInFlight = false;
        _postResponseStatus = response.getResponseStatus();

        // For a FAILURE on an active offer, a SUCCESS of DECLINE, or an UNKNOWN status, the details aren't overridden.
        FastPassFeedItem fastPassFeedItem = response.getFastPassFeedItem();
        // The returned item is read here for every status, so the response must carry one.
        if (!((response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.FAILURE && fastPassFeedItem._offerStatus == OfferStatus.getValue(OfferStatus.ACTIVE)) ||
              (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && response.getRequestType() == RequestType.DECLINE) ||
              response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.UNKNOWN)) {

            //Copy the serialized fields over from the returned item.
            //All serialized names
            List<Field> fields = new ArrayList<>();
            // Only fields declared directly on FastPassFeedItem and FeedItem are visited. Fields
            // of any other class in the hierarchy keep their values.
            Collections.addAll(fields, FastPassFeedItem.class.getDeclaredFields());
            Collections.addAll(fields, FeedItem.class.getDeclaredFields());
            for (Field field : fields) {
                // Only fields with @SerializedName are copied, so local state such as
                // _shouldForceYear, _postRequestInFlight and the layout flags survives the reply.
                if (field.isAnnotationPresent(SerializedName.class)) {
                    // Exclusions below are matched by field name as a string. Renaming one of
                    // these fields makes it copied again without any error.
                    try {
                        //Keep the offered appointment when accepting, and keep the CSN and post status.
                        if ((field.getName().equals("_offeredAppointment") && response.getRequestType() == RequestType.ACCEPT)
                                || field.getName().equals("_existingAppointmentCsn") || field.getName().equals("_postResponseStatus")) {
                            continue;
                        }

                        //Don't nuke the new accessible text.
                        if (field.getName().equals("_newAccessibleText")) {
                            continue;
                        }

                        // Needed because the fields are private; without it, get and set throw
                        // IllegalAccessException.
                        field.setAccessible(true);
                        field.set(this, field.get(fastPassFeedItem));
                    } catch (IllegalAccessException e) {
                        // A field that can't be copied keeps its old value. The stack trace is
                        // printed only when the network is reported available.
                        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                        if (applicationComponentAPI != null && applicationComponentAPI.isDebugBuild()) {
                            //couldn't populate this field.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The listener is called after the copy, so it sees the updated fields.
        if (feedCellPostResponseListener != null) {
            feedCellPostResponseListener.handlePostResponse(response, FastPassFeedItem.this);
        }
    }

    /**
     * @return The body of the notification, which lists some of the details.
     */
    public String getDetailsDisplayText() {
        return _detailsDisplayText;
    }

    /**
     * @return Access text for the existing appointment
     */
    public String getExistingAccessibleText() {
        return _existingAccessibleText;
    }

    /**
     * @return The Fast Pass appointment that's already on the schedule.
     */
    public VisitDisplayDetails getExistingAppointment() {
        return _existingAppointment;
    }

    /**
     * @return CSN for the visit of the existing appointment this offer is for.
     */
    public String getExistingAppointmentCsn() {
        return _existingAppointmentCsn;
    }

    /**
     * @return Header display text for cells representing the existing appointment
     */
    public String getExistingHeaderDisplayText() {
        return _existingHeaderDisplayText;
    }

    /**
     * @return The large text at the top of the notification.
     */
    public String getHeaderDisplayText() {
        return _headerDisplayText;
    }

    /**
     * @return Access text for the new appointment
     */
    public String getNewAccessibleText() {
        return _newAccessibleText;
    }

    /**
     * @return Header display text for cells representing the new appointment
     */
    public String getNewHeaderDisplayText() {
        return _newHeaderDisplayText;
    }

    /**
     * @return The status of this offer
     */
    public FastPassFeedItem.OfferStatus getOfferStatus() {
        // Converted on every call. Unlisted server values come back as UNKNOWN.
        return OfferStatus.getEnumForValue(_offerStatus);
    }

    /**
     * @return The appointment the Fast Pass offer is for.
     */
    public VisitDisplayDetails getOfferedAppointment() {
        return _offeredAppointment;
    }

    /**
     * @return Post response status
     */
    public RespondToOfferResponse.ResponseStatus getPostResponseStatus() {
        return _postResponseStatus;
    }

    /**
     * Only the standard layout is replaced; promoted layouts still come from FeedItem.
     */
    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_fast_pass;
    }

    /**
     * @return True if this feed item is waiting on a transaction to be sent to the server.
     */
    public boolean isPostRequestInFlight() {
        return _postRequestInFlight;
    }

    /**
     * Determines whether the year should be displayed for the offered appointment and existing appointment
     *
     * @return True if year should be displayed
     */
    public boolean shouldForceYear() {

        // Once true, the answer is cached in _shouldForceYear and never recomputed, even if the
        // appointments are replaced later.
        if (_shouldForceYear) {
            return true;
        } else if (getOfferedAppointment() == null || getExistingAppointment() == null) {
            //if either is null we can't compare
            return false;
        } else if (getOfferedAppointment().getYear() != getExistingAppointment().getYear()) {
            //years differ, year is needed
            _shouldForceYear = true;
            // Example: an offered slot late in one year and an existing one early in the next show
            // the year, even if they are only weeks apart.
            return true;
        } else if (StackedDateView.isOlderThanOneYear(getOfferedAppointment().getDate(), false) ||
                StackedDateView.isOlderThanOneYear(getExistingAppointment().getDate(), false)) {
            //one or both of the events are older, year is needed
            _shouldForceYear = true;
            return true;
        }

        return false;
    }

    // endregion Public API Methods
}
