/*
 * Provides static entry points for appointment features, such as loading future and past visits,
 * confirming, cancelling, rescheduling, wait lists and offers, and the visit guide. Each public
 * load or action method builds a request, mostly an XML body from the private build helpers. It
 * sends that request through CustomAsyncTask or a generated service and reports the reply through
 * one of the nested callback interfaces. Feature bits from WPUser and organization features choose
 * between newer POST shapes and older GET calls. Permission checks combine the selected person's
 * security points. The visit guide and the AVS documents of past visits add a second request that
 * fetches document bytes by blob resource ticket before the callback fires.
 */
package epic.mychart.android.library.appointments.Services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2014;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.appointments.AppointmentRequestsServiceLocator;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.XmlWritable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The class has no fields, so calls share no state here, and the private constructor means every
 * member is used statically.
 */
public final class AppointmentService {

    /**
     * Reports a single past visit; on the HAPPY_TOGETHER path, onPastAppointmentLoaded fires only
     * after fetchAvsForAppointment has resolved or skipped every AVS document.
     */
    public interface PastAppointmentCallback {
        void onPastAppointmentLoaded(@NonNull PastAppointment appointment);
        void onError(@Nullable MyChartError error);
    }

    /**
     * Receives a future appointment parsed from the details reply's Appointment element; a parse
     * failure arrives as onError with a null error.
     */
    public interface AppointmentDetailsCallback {
        void onAppointmentLoaded(@NonNull Appointment appointment);
        void onError(@Nullable MyChartError error);
    }

    /**
     * Reports one page from the legacy past-list call; loadMoreDat is the LoadMoreDAT value from
     * the reply's key-value map, or null when that map is absent.
     */
    public interface AppointmentPageCallback {
        void onPageLoaded(@NonNull List appointments, @Nullable String loadMoreDat);
        void onError(@Nullable MyChartError error);
    }

    /**
     * On the panel path, onError receives null when the reply has no ConfirmAppointmentResponse or
     * it reports no success; service errors are passed through as they arrive.
     */
    public interface ConfirmCallback {
        void onConfirmed();
        void onError(@Nullable MyChartError error);
    }

    /**
     * updateWaitList sends every ADD failure to onAddError and every REMOVE failure to onError, so
     * the error method that fires tells the caller which action failed.
     */
    public interface WaitListCallback {
        void onAdded();
        void onAddError(@Nullable MyChartError error);
        void onRemoved();
        void onError(@Nullable MyChartError error);
    }

    /**
     * onOfferResponded is only called with a parsed RespondToOfferResponse; a reply that yields no
     * such element becomes onError(null).
     */
    public interface OfferResponseCallback {
        void onOfferResponded(@Nullable RespondToOfferResponse response);
        void onError(@Nullable MyChartError error);
    }

    /**
     * onLoaded gets the raw reply text unparsed, and the caller is left to interpret it.
     */
    public interface FutureAppointmentsCallback {
        void onLoaded(String response);
        void onError(@Nullable MyChartError error);
    }

    /**
     * The arguments come from a parsed GetPastAppointmentsResponse plus its CommunityLinkResult
     * wrapper: the appointments, the tracker list to send back for the next page, the
     * organizations whose links failed, and the wrapper's person-switch flag.
     */
    public interface PastAppointmentsPageCallback {
        void onPastAppointmentsLoaded(List pastAppointmentList,
                                      List nextAppointmentList,
                                      @NonNull List failedOrganizations,
                                      boolean needsPersonSwitch);
        void onError(@Nullable MyChartError error);
    }

    /**
     * failedOrganizations is an empty list on the legacy path, which has no CommunityLinkResult
     * wrapper to read failed links from.
     */
    public interface AppointmentListCallback {
        void onAppointmentsLoaded(@NonNull AppointmentListResponse response, @NonNull List failedOrganizations);
        void onError(@Nullable MyChartError error);
    }

    /**
     * Called once the guide's bytes are in place, or with the response unchanged when it carried
     * neither inline data nor a blob ticket.
     */
    public interface VisitGuideCallback {
        void onVisitGuideLoaded(@NonNull GetVisitGuideResponse response);
        void onError(@Nullable MyChartError error);
    }

    public enum ChangeAppointmentType {
        RESCHEDULE,
        CANCEL,
        NONE
    }

    /**
     * Result of getCancellationType: DIRECT and REQUEST are only possible in self-service mode,
     * and CALL requires a phone number on the appointment.
     */
    public enum AppointmentCancellationType {
        DIRECT,
        REQUEST,
        CALL,
        NONE
    }

    /**
     * Combines the reschedule and cancel checks; getCancelRescheduleAvailability picks the value.
     */
    public enum CancelRescheduleAvailability {
        CANCEL,
        RESCHEDULE,
        CANCEL_RESCHEDULE,
        NONE
    }

    /**
     * The numeric value is what updateWaitList writes into the AddRemove element: ADD sends 1 and
     * REMOVE sends 2, and both go through the same request tag.
     */
    public enum WaitListUpdateAction {
        ADD(1),
        REMOVE(2);

        private final int _value;

        WaitListUpdateAction(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    private AppointmentService() {
    }

    /**
     * Returns WEB only when canScheduleAppointments holds and UNALLOWED otherwise; no other
     * SchedulingType value comes from here.
     */
    public static SchedulingType getSchedulingType() {
        return canScheduleAppointments() ? SchedulingType.WEB :  SchedulingType.UNALLOWED;
    }

    /**
     * Loads the visit guide for the current patient.
     *
     * @param csn Optional value, used for the 2025 version of the visit guide service.
     */
    public static void loadVisitGuide(@NonNull final VisitGuideCallback callback, @Nullable String csn) {
        IPEOrganization org;
        PatientContext patientContext;

        // Each early failure ends in onError(null) with no request sent: a missing application
        // API, no selected patient context, or a context without an organization.
        IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appApi == null) {
            callback.onError(null);
            return;
        } else {
            patientContext = appApi.getSelectedPatientContext();
        }

        org = null;
        if (patientContext != null) {
            org = patientContext.getOrganization();
        }
        if (org == null) {
            callback.onError(null);
            return;
        }

        // The organization's feature flag picks the service: the 2025 variant receives the csn,
        // and the older one is built without it. Both replies go through deliverVisitGuide, so a
        // blob ticket is resolved the same way on either path.
        if (org.isFeatureAvailable(SupportedFeature.PATIENT_VISIT_GUIDE_2025_SERVICE)) {
            VisitGuideServiceProvider.getInstance().createVisitGuideServiceWithCsn(patientContext, true, csn).setCompleteListener(
                response -> handleVisitGuideLoad(callback, response)
            ).setErrorListener(
                err -> failVisitGuideLoad(callback, err)
            ).run();
        } else {
            VisitGuideServiceProvider.getInstance().createVisitGuideService(patientContext, true).setCompleteListener(
                response -> handleVisitGuideResponse(callback, response)
            ).setErrorListener(
                err -> failVisitGuideRequest(callback, err)
            ).run();
        }
    }

    /**
     * Wraps the service failure in the error passed on, unlike failVisitGuideBlob, which drops it.
     */
    private static void failVisitGuideLoad(@NonNull VisitGuideCallback callback, WebServiceFailedException err) {
        callback.onError(new MyChartError(err));
    }

    private static void handleVisitGuideLoad(@NonNull VisitGuideCallback callback, GetVisitGuideResponse response) {
        deliverVisitGuide(response, callback);
    }

    private static void failVisitGuideRequest(@NonNull VisitGuideCallback callback, WebServiceFailedException err) {
        callback.onError(new MyChartError(err));
    }

    private static void handleVisitGuideResponse(@NonNull VisitGuideCallback callback, GetVisitGuideResponse response) {
        deliverVisitGuide(response, callback);
    }

    /**
     * Has three outcomes. Non-empty inline data is delivered at once. Otherwise a non-empty blob
     * ticket triggers a second request whose bytes are stored on the same response before
     * delivery. With no ticket, the response is delivered unchanged, and its data may be null or
     * empty.
     */
    public static void deliverVisitGuide(@NonNull final GetVisitGuideResponse response, @NonNull final VisitGuideCallback callback)  {
        if (response.getData() != null && response.getData().length > 0) {
            callback.onVisitGuideLoaded(response);
            return;
        }

        final String ticket = response.getBlobResourceTicket();
        if (!StringUtils.isNullOrEmpty(ticket)) {
            // The blob request needs the user context from the application API; without that API
            // the load ends in onError(null) and no bytes are fetched.
            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (appApi != null) {
                UserContext userContext = appApi.getUserContext();
                // The third argument, the organization, is null here, whereas loadAvsPdf passes an
                // organization ID when it has one.
                GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI().createBlobResourceWebServiceForUser(
                    userContext,
                    ticket,
                    null
                ).setCompleteListener(
                    resultBytes -> attachVisitGuideBlob(response, callback, resultBytes)
                ).setErrorListener(
                    err -> failVisitGuideBlob(callback, err)
                ).run();
            } else {
                callback.onError(null);
            }

        } else {
            callback.onVisitGuideLoaded(response);
        }
    }

    /**
     * Stores the bytes on the response passed in and hands that same object to the callback, so
     * the caller sees the fetched data through the original response.
     */
    private static void attachVisitGuideBlob(@NonNull GetVisitGuideResponse response, @NonNull VisitGuideCallback callback, byte[] resultBytes) {
        response.setData(resultBytes);
        callback.onVisitGuideLoaded(response);
    }

    /**
     * The service exception is not passed on, so the caller sees a null error for a failed blob
     * fetch.
     */
    private static void failVisitGuideBlob(@NonNull VisitGuideCallback callback, WebServiceFailedException err) {
        callback.onError(null);
    }

    /**
     * Marks all offers as viewed.
     * @param offers List of offers to mark as viewed
     */
    public static void markOffersAsViewed(List<Offer> offers) {
        // The request's outcome is not reported: the listener ignores both the reply and any
        // service error, and progress display is turned off for this call.
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
            }

            public void onResult(String output) {
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((String) output);
            }
        });
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The builder returns an empty string when writing fails, and then nothing is posted; an
        // empty offers list still produces a body with an empty Offers element, which is sent.
        String body = buildMarkOffersAsViewedRequest(offers);

        if (!TextUtil.isNullOrEmpty(body)) {

            task.postWithTimeout("Visits/MarkOffersAsViewed", body, WPUser.getProxyIndex());
        }
    }

    public static void confirmAppointment(@NonNull final Appointment appointment, @NonNull final ConfirmCallback callback) {
        // PANEL_APPOINTMENTS selects the CSN-based POST; otherwise the older GET needs the
        // appointment's date text. When neither applies, no request is sent and the callback is
        // never called.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2019.PANEL_APPOINTMENTS)) {
            confirmAppointmentPanel(appointment, callback);
        } else if (!StringUtils.isNullOrEmpty(appointment.getDateText())) {
            confirmAppointmentByDat(appointment.getDateText(), callback);
        }
    }

    private static void confirmAppointmentPanel(@NonNull final Appointment appointment, @NonNull final ConfirmCallback callback) {
        // Without a CSN no request is sent and the callback is not invoked.
        if (!StringUtils.isNullOrEmpty(appointment.getCsn())) {
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
                @Override
                public void onWebServiceError(@Nullable MyChartError error) {
                    callback.onError(error);
                }

                // Success needs a parsed ConfirmAppointmentResponse whose isSuccess is true; a
                // missing element and an explicit failure both lead to onError(null).
                public void onResult(String output) {
                    ConfirmAppointmentResponse response = XmlUtils.parseFirstObject(
                            output,
                            "ConfirmAppointmentResponse",
                            ConfirmAppointmentResponse.class
                    );
                    if (response == null || !response.isSuccess()) {
                        callback.onError(null);
                    } else {
                        callback.onConfirmed();
                    }
                }

                @Override
                public void onWebServiceComplete(Object output) {
                    onResult((String) output);
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            try {
                if (false) {
                    throw (IOException) null;
                }
                String body = buildConfirmAppointmentRequest(appointment);
                // The request is posted only when the builder produced a body; an empty body means
                // nothing is sent and the callback is not called.
                if (!TextUtil.isNullOrEmpty(body)) {
                    task.postWithTimeout("confirmAppointment", body, WPUser.getProxyIndex());
                }
            } catch (IOException e) {
                callback.onError(null);
            }
        }
    }

    private static void confirmAppointmentByDat(@NonNull final String dat, @NonNull final ConfirmCallback callback) {
        // Passes the date text as the only path argument; any completed reply counts as confirmed,
        // because the output is never inspected.
        new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                callback.onError(error);
            }

            public void onResult(String output) {
                callback.onConfirmed();
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((String) output);
            }
        }).get("confirmAppointment", new String[]{dat});
    }

    public static void loadPastAppointments(String dat, @NonNull final AppointmentPageCallback callback) {

        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                callback.onError(error);
            }

            public void onResult(ParsedResultList output) {

                Map map = output.getKeyValueMap();
                String loadMoreDat = map != null ? (String)map.get("LoadMoreDAT") : null;
                callback.onPageLoaded(output.getResults(), loadMoreDat);
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((ParsedResultList) output);
            }
        });

        task.setShowProgress(false);
        // The path parts are past and the caller's dat, and each list item is parsed from an
        // Appointment element into the Appointment class.
        task.getList("appointments", new String[] { "past", dat }, Appointment.class, "Appointment");
    }

    public static void loadPastAppointmentDetails(String dat, String csn, OrganizationInfo organizationInfo, final String orgId, @NonNull final PastAppointmentCallback callback) {
        // HAPPY_TOGETHER selects a POST that returns a CommunityLinkResult and is followed by AVS
        // loading; without it, an older GET by dat returns the PastAppointment directly and skips
        // the AVS step.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
                @Override
                public void onWebServiceError(@Nullable MyChartError error) {
                    callback.onError(error);
                }

                // Parse exceptions are not caught here; they propagate out through onWebServiceComplete
                // to the async task.
                public void onResult(CommunityLinkResult output) throws IOException, XmlPullParserException {
                    PastAppointment appointment = new PastAppointment();
                    appointment.parse(XmlUtils.createParser(output.getXml()), "GetPastAppointmentDetailsResponse");
                    // A non-empty orgId replaces whatever organization ID the reply parsed, so the
                    // AVS fetch and the caller both see the requested organization.
                    if (!TextUtil.isNullOrEmpty(orgId) && appointment.getOrganizationInfo() != null) {
                        appointment.getOrganizationInfo().setOrganizationID(orgId);
                    }

                    // The callback is not called here; fetchAvsForAppointment calls
                    // onPastAppointmentLoaded once its scan finds no more documents to load.
                    fetchAvsForAppointment(appointment, organizationInfo, orgId, callback);
                }

                @Override
                public void onWebServiceComplete(Object output) throws IOException, XmlPullParserException {
                    onResult((CommunityLinkResult) output);
                }
            });

            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);


            try {
                if (false) {
                    throw (IOException) null;
                }
                // Setting the result type to CommunityLinkResult matches the cast in
                // onWebServiceComplete above.
                task.setResultType(CommunityLinkResult.class);
                task.postWithTimeout("Visits/PastAppointmentDetails", buildPastAppointmentDetailsRequest(dat, csn, organizationInfo, orgId), WPUser.getProxyIndex());
            } catch (IOException e) {
                callback.onError(new MyChartError(e));
            }
        } else {
            new CustomAsyncTask(new XmlWritable() {
                @Override
                public void onWebServiceError(@Nullable MyChartError error) {
                    callback.onError(error);
                }

                public void onResult(PastAppointment output) {
                    callback.onPastAppointmentLoaded(output);
                }

                @Override
                public void onWebServiceComplete(Object output) {
                    onResult((PastAppointment) output);
                }
            }).getObject("encounter", new String[]{dat}, PastAppointment.class, "Encounter");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void loadFutureAppointmentDetails(String csn, boolean isCsnEncrypted, int proxyIndex, OrganizationInfo organizationInfo, @NonNull final AppointmentDetailsCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                callback.onError(error);
            }

            public void onResult(CommunityLinkResult output) {
                Appointment appointment = new Appointment();
                try {
                    // Parse failures are caught here and reported as onError(null), whereas the
                    // past-details listener lets them propagate.
                    appointment.parse(XmlUtils.createParser(output.getXml()), "Appointment");
                    callback.onAppointmentLoaded(appointment);
                } catch (XmlPullParserException | IOException e) {
                    callback.onError(null);
                }
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((CommunityLinkResult) output);
            }
        });

        // Either 2017 feature bit moves the request to the 2017 namespace; with neither bit set,
        // the 2014 namespace is used.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.APPOINTMENT_FDI_LINKS) || WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        } else {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        }

        // A negative proxyIndex means use the selected proxy; for example, the -1 passed by
        // loadFutureAppointmentDetailsWithDefaultTimeout becomes WPUser.getProxyIndex().
        if (proxyIndex < 0) {
            proxyIndex = WPUser.getProxyIndex();
        }

        try {
            if (false) {
                throw (IOException) null;
            }
            task.setResultType(CommunityLinkResult.class);
            task.postWithTimeout("Visits/FutureAppointmentDetails", buildFutureAppointmentDetailsRequest(csn, isCsnEncrypted, organizationInfo), proxyIndex);
        } catch (IOException e) {
            callback.onError(new MyChartError(e));
        }
    }

    public static void loadFutureAppointmentDetailsWithDefaultTimeout(String csn, boolean isCsnEncrypted, OrganizationInfo organizationInfo, @NonNull AppointmentDetailsCallback callback) {
        loadFutureAppointmentDetails(csn, isCsnEncrypted, -1, organizationInfo, callback);
    }

    public static void loadPastAppointmentsPage(List<IncrementalLoadingTracker> nextAppointmentList, @NonNull final PastAppointmentsPageCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                callback.onError(error);
            }

            // Any exception raised while parsing or delivering, including one thrown by the
            // callback itself, is turned into onError wrapping that exception.
            public void onResult(CommunityLinkResult output) {
                AppointmentListResponse response = new AppointmentListResponse();
                try {
                    response.parse(XmlUtils.createParser(output.getXml()), "GetPastAppointmentsResponse");

                    callback.onPastAppointmentsLoaded(
                            response.getAppointments(),
                            response.getNextAppointmentMap(),
                            output.getFailedLinks(),
                            output.needsPersonSwitch()
                    );
                } catch (Exception e) {
                    callback.onError(new MyChartError(e));
                }
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((CommunityLinkResult) output);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            task.setShowProgress(false);
            task.setResultType(CommunityLinkResult.class);
            // The trackers from the previous page are written into the request body; a null list
            // produces an empty nextAppointmentMap element.
            task.postWithTimeout("Visits/PastAppointments", buildPastAppointmentsRequest(nextAppointmentList), WPUser.getProxyIndex());
        } catch (Exception e) {
            callback.onError(new MyChartError(e));
        }
    }

    /**
     * Retrieves the Date that is used as the deadline for scheduled appointments.
     * @return current date plus 7 days, with the hour and minute set to the last ones of the day.
     */
    public static Date getSchedulingWindowEnd() {
        // Adding seven days to DAY_OF_MONTH lets Calendar roll over months and years, and only
        // hour and minute are changed afterwards, so seconds and milliseconds keep their current
        // values. For example, a call at 10:15:42 on day D returns day D+7 at 23:59:42 local time.
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 7);

        // Move the end time to the end of the day.
        future.set(Calendar.HOUR_OF_DAY, future.getActualMaximum(Calendar.HOUR_OF_DAY));
        future.set(Calendar.MINUTE, future.getActualMaximum(Calendar.MINUTE));

        return future.getTime();
    }

    public static boolean canScheduleAppointments() {
        // The three security points are alternatives, and any one of them is enough, but the login
        // token check must also pass; without it no security point grants scheduling.
        return (MyChartPerson.hasSecurityPoint("APPTSCHEDULE", WPUser.getSelectedPerson()) ||
                MyChartPerson.hasSecurityPoint("MAKEAPPT", WPUser.getSelectedPerson()) ||
                MyChartPerson.hasSecurityPoint("TKTSCHED", WPUser.getSelectedPerson())) &&
                LoginTokenRequester.isLoginTokenEnabled();
    }

    /**
     * @return the current date and time, which arrival monitoring compares appointment times against
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * @return whether the selected person may open an upcoming appointment's details
     */
    public static boolean isEnabled() {
        return MyChartPerson.hasSecurityPoint("APPTDETAILS", WPUser.getSelectedPerson());
    }

    public static boolean canViewPastAppointments() {
        // Any one of the three security points is enough to allow viewing past appointments.
        return MyChartPerson.hasSecurityPoint("RECENTAPPTS", WPUser.getSelectedPerson()) ||
                MyChartPerson.hasSecurityPoint("RECENTVISITS", WPUser.getSelectedPerson()) ||
                MyChartPerson.hasSecurityPoint("ADMISSIONS", WPUser.getSelectedPerson());
    }

    public static boolean canAutoWaitList() {
        // Either security point alone allows the auto wait list.
        return MyChartPerson.hasSecurityPoint("AUTOWAITLIST", WPUser.getSelectedPerson()) ||
                MyChartPerson.hasSecurityPoint("APPTREVIEW", WPUser.getSelectedPerson());
    }

    public static void markWaitListOffersViewed(List<WaitListEntry> waitListEntries) {
        // Entries without an active offer are skipped; the filtered list is always passed on, even
        // when it is empty, and markOffersAsViewed still posts it.
        List<Offer> offers = new ArrayList<>();
        for (WaitListEntry entry : waitListEntries) {
            Offer activeOffer = entry.getActiveOffer();
            if (activeOffer == null) {
                continue;
            }

            offers.add(activeOffer);
        }
        markOffersAsViewed(offers);
    }

    public static boolean isCancellable(@NonNull Appointment appointment) {
        // Every type other than NONE counts, including CALL, so an appointment that can only be
        // cancelled by phone still reports true here.
        AppointmentCancellationType cancellationType = getCancellationType(appointment);
        return cancellationType != AppointmentCancellationType.NONE;
    }

    public static AppointmentCancellationType getCancellationType(@NonNull Appointment appointment) {
        int allowSelf = 0;
        int allowPhone = 1;
        boolean hasPhone = appointment.hasPhoneNumber();
        boolean hasPhotos = WPUser.hasFeatureBit(EpicServicesAvailable2016.PROVIDER_PHOTOS);
        boolean hasTelehealth = WPUser.hasFeatureBit(EpicServicesAvailable2018.XORG_TELEHEALTH);
        // By operator precedence this reads as no photos bit, or (no telehealth bit and external
        // organization). Example: with the photos bit set, the telehealth bit missing and an
        // external appointment, mode is allowPhone, so only CALL or NONE can result.
        int mode = (!hasPhotos || !hasTelehealth && appointment.isExternalOrganization())
                ? allowPhone
                : allowSelf;
        // This check comes after mode is computed but before mode is used, so a sent cancel
        // request always yields NONE, even when a phone number exists.
        if (appointment.isCancelRequestSent()) {
            return AppointmentCancellationType.NONE;
        }

        // In self mode DIRECT takes priority over REQUEST; if neither is allowed, the code falls
        // through to the phone check instead of returning NONE.
        if (mode == allowSelf) {
            if (appointment.canDirectCancel()) {
                return AppointmentCancellationType.DIRECT;
            } else if (appointment.canCancel()) {
                return AppointmentCancellationType.REQUEST;
            }
        }

        if (hasPhone) {
            return AppointmentCancellationType.CALL;
        }

        return AppointmentCancellationType.NONE;
    }

    private static boolean isReschedulable(@NonNull Appointment appointment) {
        // Every condition must hold: no pending cancel request, the RESCHEDULEAPPT security point,
        // an enabled login token, no component appointments, and canReschedule. An external
        // organization also needs isH2GActionsEnabled.
        return !appointment.isCancelRequestSent() &&
                MyChartPerson.hasSecurityPoint("RESCHEDULEAPPT", WPUser.getSelectedPerson()) &&
                LoginTokenRequester.isLoginTokenEnabled() &&
                !appointment.hasComponentAppointments() &&
                !(appointment.isExternalOrganization() && !AuditLogger.isH2GActionsEnabled()) &&
                appointment.canReschedule();
    }

    public static CancelRescheduleAvailability getCancelRescheduleAvailability(Appointment appointment) {
        boolean isReschedulable = isReschedulable(appointment);
        boolean isCancellable = isCancellable(appointment);
        // Example: an appointment that can be rescheduled and cancelled only by phone gives
        // CANCEL_RESCHEDULE, because a CALL type already counts as cancellable.
        if (isReschedulable && isCancellable) {
            return CancelRescheduleAvailability.CANCEL_RESCHEDULE;
        } else if (isReschedulable) {
            return CancelRescheduleAvailability.RESCHEDULE;
        } else if (isCancellable) {
            return CancelRescheduleAvailability.CANCEL;
        } else {
            return CancelRescheduleAvailability.NONE;
        }
    }

    public static void respondToOffer(@NonNull final WaitListEntry waitList, final boolean isAccept, @NonNull final OfferResponseCallback callback) {
        // Without an active offer the method returns with no request and no callback.
        final Offer offer = waitList.getActiveOffer();
        if (offer == null) {
            return;
        }

        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                callback.onError(error);
            }

            public void onResult(String output) {
                RespondToOfferResponse response = XmlUtils.parseFirstObject(output, "RespondToOfferResponse", RespondToOfferResponse.class);
                if (response == null) {
                    callback.onError(null);
                } else {
                    callback.onOfferResponded(response);
                }
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((String) output);
            }
        });
        // Progress display is on for this request, while the other wait-list and offer calls here
        // turn it off.
        task.setShowProgress(true);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        String body = buildRespondToOfferRequest(isAccept, offer);
        if (!TextUtil.isNullOrEmpty(body)) {
            task.postWithTimeout("Visits/RespondToOffer", body, WPUser.getProxyIndex());
        } else {
            callback.onError(null);
        }
    }

    /**
     * Loads future appointments
     */
    public static void loadFutureAppointmentsList(@NonNull final AppointmentListCallback callback) {
        CustomAsyncTask task;
        String action = "futureAppointments";
        String responseType = "AppointmentListResult";
        // These defaults describe the oldest GET form; on the non-HAPPY_TOGETHER path the
        // AutoWaitList bit below replaces all three with the 2014 form.
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2012_Service;

        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            task = new CustomAsyncTask(new XmlWritable() {
                @Override
                public void onWebServiceError(@Nullable MyChartError error) {
                    callback.onError(error);
                }

                public void onResult(CommunityLinkResult output) {
                    AppointmentListResponse response = new AppointmentListResponse();
                    try {

                        response.parse(XmlUtils.createParser(output.getXml()), "GetFutureAppointmentsResponse");
                        callback.onAppointmentsLoaded(response, output.getFailedLinks());
                    } catch (IOException | XmlPullParserException e) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onWebServiceComplete(Object output) {
                    onResult((CommunityLinkResult) output);
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

            // When the UPCOMING_ED_VISITS bit is missing, the visit category list sent omits 9.
            boolean excludeEdVisits = !WPUser.hasFeatureBit(EpicServicesAvailable2019.UPCOMING_ED_VISITS);

            try {
                if (false) {
                    throw (IOException) null;
                }
                task.setResultType(CommunityLinkResult.class);
                // This call asks for external organizations and sends isHelloPatient false; only
                // the category list depends on the feature bit.
                task.postWithTimeout("Visits/FutureAppointments",
                        buildFutureAppointmentsRequest(true, excludeEdVisits, false), WPUser.getProxyIndex());
            } catch (IOException e) {
                callback.onError(new MyChartError(e));
            }
        } else {
            task = new CustomAsyncTask(new XmlWritable() {
                @Override
                public void onWebServiceError(@Nullable MyChartError error) {
                    callback.onError(error);
                }

                public void onResult(AppointmentListResponse response) {
                    // The legacy reply has no failed-link data, so a new empty list is passed to
                    // satisfy the non-null parameter.
                    callback.onAppointmentsLoaded(response, new ArrayList<>());
                }

                @Override
                public void onWebServiceComplete(Object output) {
                    onResult((AppointmentListResponse) output);
                }
            });

            if (WPUser.hasFeatureBit(EpicServicesAvailable2014.AutoWaitList)) {
                namespace = CustomAsyncTask.Namespace.MyChart_2014_Service;
                action = "Visits/FutureAppointments";
                responseType = "GetFutureAppointmentsResponse";
            }

            task.setNamespace(namespace);
            task.getObjectWithTimeout(action, null, AppointmentListResponse.class, responseType, WPUser.getProxyIndex());
        }
    }


    /**
     * Prefetches appointment data for the current patient.
     * @param listener The listener to attach to the request.
     */
    public static void prefetchAppointments(OnWebServiceCompleteListener listener)
    {
        // Returns without calling the listener when the application API or the selected patient
        // context is missing, so callers cannot rely on the listener always firing.
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(applicationAPI == null)
        {
            return;
        }

        PatientContext patientContext = applicationAPI.getSelectedPatientContext();
        if(patientContext == null)
        {
            return;
        }

        // Unlike the other loads here, this one uses the service from
        // AppointmentRequestsServiceLocator and attaches only a complete listener, with no error
        // listener.
        AppointmentRequestsServiceLocator.getInstance().createService(patientContext).setCompleteListener(listener).run();
    }

    /**
     * Loads future appointments
     * @param callback Callback - OPTIONAL!
     */
    public static void loadFutureAppointments(int proxyIndex, final FutureAppointmentsCallback callback) {
        // callback may be null, and every call into it is guarded; service errors flagged as
        // suppressed are not forwarded.
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                if(callback != null && !error.isSuppressed()) {
                    callback.onError(error);
                }
            }

            public void onResult(String output) {
                if(callback != null)
                {
                    callback.onLoaded(output);
                }
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((String) output);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        // This request requires a ticket and goes through postAsync with a final true argument,
        // unlike the postWithTimeout calls elsewhere in this class.
        task.setRequiresTicket(true);

        if (proxyIndex < 0) {
            proxyIndex = WPUser.getProxyIndex();
        }

        try {
            if (false) {
                throw (IOException) null;
            }
            // Compared with loadFutureAppointmentsList, this request sends showExternal false and
            // isHelloPatient true, and it always includes category 9.
            task.postAsync("Visits/FutureAppointments", buildFutureAppointmentsRequest(false, false, true), proxyIndex, true);
        } catch (IOException e) {
            if(callback != null) {
                callback.onError(new MyChartError(e));
            }
        }
    }

    public static String getTimeZoneName(@Nullable TimeZone tz, @NonNull Date date) {
        // A null zone falls back to the device default zone, so callers may pass an appointment's
        // zone even when it is unknown.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        // The daylight name is chosen only when the zone observes daylight time and the date falls
        // inside that period; a date outside it gets the standard short name. The text is
        // formatted in LocaleUtil's formatter locale.
        return tz.getDisplayName((tz.useDaylightTime() && tz.inDaylightTime(date)), TimeZone.SHORT, LocaleUtil.getAndroidFormatterLocale());
    }

    /**
     * Each Boolean is written with toString, so every argument must be non-null; both shown
     * callers pass literal or primitive values.
     */
    private static String buildFutureAppointmentsRequest(Boolean showExternal, Boolean excludeEdVisits, Boolean isHelloPatient) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetFutureAppointmentsRequest");

        writer.writeTextElement("showExternal", showExternal.toString());
        // The two lists differ only in the trailing 9, which is present exactly when
        // excludeEdVisits is false.
        String visitCats = excludeEdVisits ? "1,2,7,8" : "1,2,7,8,9";
        writer.writeTextElement("visitCategoryList", visitCats);
        // groupPanels is always sent as 1, whatever the caller's flags are.
        writer.writeTextElement("groupPanels", "1");
        writer.writeTextElement("isHelloPatient", isHelloPatient.toString());

        writer.endTag("GetFutureAppointmentsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Any exception while writing, including one from the offer's chained getters, returns an
     * empty string, and respondToOffer then reports onError(null) without posting.
     */
    public static String buildRespondToOfferRequest(boolean isAccept, Offer offer) {
        XmlWriter writer;
        try {
            writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
            writer.startUtf8Document();
            writer.startTag("RespondToOfferRequest");

            writer.writeTextElement("IsAccept", Boolean.toString(isAccept));
            // IsExternal comes from the wait list entry's organization, not from the offer itself.
            writer.writeTextElement("IsExternal", Boolean.toString(offer.getWaitListEntry().getOrgInfo().isExternal()));
            writer.startTag("Offer");
            writer.writeTextElement("AppointmentRequestID", offer.getWaitListEntry().getAppointmentRequestId());
            writer.writeTextElement("ID", offer.getOfferId());
            writer.writeTextElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endTag("Offer");
            writer.writeTextElement("OrganizationId", offer.getWaitListEntry().getOrgInfo().getOrganizationID());
            // The same three keys are written a second time under ViewedOffers/OfferKey, in the
            // shape buildMarkOffersAsViewedRequest uses for each entry in its Offers list.
            writer.startTag("ViewedOffers");
            writer.startTag("OfferKey");
            writer.writeTextElement("AppointmentRequestID", offer.getWaitListEntry().getAppointmentRequestId());
            writer.writeTextElement("ID", offer.getOfferId());
            writer.writeTextElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endTag("OfferKey");
            writer.endTag("ViewedOffers");
            writer.endTag("RespondToOfferRequest");
            writer.endDocument();

        } catch (Exception e) {
            return "";
        }

        return writer.toString();
    }

    private static String buildPastAppointmentsRequest(List<IncrementalLoadingTracker> nextAppointmentList) {

        // Writer errors here are not caught in the builder; loadPastAppointmentsPage catches them
        // around the post and reports them through onError.
        XmlWriter r = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        r.startUtf8Document();
        r.startTag("GetPastAppointmentsRequest");
        r.writeTextElement("showExternal", Boolean.toString(true));
        // Admissions are hidden unless the PAST_ADMISSIONS feature bit is set.
        boolean hideAdmissions = !WPUser.hasFeatureBit(EpicServicesAvailable2019.PAST_ADMISSIONS);
        r.writeTextElement("hideAdmissions", Boolean.toString(hideAdmissions));

        r.startTag("nextAppointmentMap");
        if (nextAppointmentList != null) {
            // Each tracker is echoed back with its organization and two cursors, primary and
            // secondary, each made of an item ID and a done flag.
            for (IncrementalLoadingTracker nat : nextAppointmentList) {
                r.startTag("IncrementalLoadingTracker");

                r.startTag("Organization");
                r.writeTextElement("OrganizationID", nat.getOrganization().getOrganizationID());
                r.writeTextElement("OrganizationName", nat.getOrganization().getOrganizationName());
                r.writeTextElement("IsExternal", Boolean.toString(nat.getOrganization().isExternal()));
                r.endTag("Organization");

                r.writeTextElement("NextItemID", nat.getNextItemId());
                r.writeTextElement("Done", Boolean.toString(nat.isDone()));
                r.writeTextElement("SecondaryNextItemID", nat.getSecondaryNextItemId());
                r.writeTextElement("SecondaryDone", Boolean.toString(nat.isSecondaryDone()));

                r.endTag("IncrementalLoadingTracker");
            }
        }
        r.endTag("nextAppointmentMap");

        r.writeTextElement("loadCachedH2GData", Boolean.toString(true));

        r.endTag("GetPastAppointmentsRequest");
        r.endDocument();
        return r.toString();
    }

    private static String buildPastAppointmentDetailsRequest(String dat, String csn, OrganizationInfo info, String orgId) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetPastAppointmentDetailsRequest");
        writer.writeTextElement("DAT", dat);

        // Organization info wins when present; otherwise a non-empty orgId alone is sent as
        // external; with neither, IsExternal is false and OrgID is written with null.
        if (info != null) {
            writer.writeTextElement("IsExternal", Boolean.toString(info.isExternal()));
            writer.writeTextElement("OrgID", info.getOrganizationID());
        } else if (!StringUtils.isNullOrEmpty(orgId)) {
            writer.writeTextElement("IsExternal", Boolean.toString(true));
            writer.writeTextElement("OrgID", orgId);
        } else {
            writer.writeTextElement("IsExternal", Boolean.toString(false));
            writer.writeTextElement("OrgID", null);
        }

        writer.writeTextElement("CSN", csn);
        // Always true, so AVS documents in the reply can carry blob tickets, which
        // fetchAvsForAppointment then resolves.
        writer.writeTextElement("UseBlobResourceTicket", Boolean.toString(true));
        writer.endTag("GetPastAppointmentDetailsRequest");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildFutureAppointmentDetailsRequest(String csn, boolean isCsnEncrypted, OrganizationInfo organizationInfo) {
        // A null organization becomes a fresh OrganizationInfo, whose own defaults supply
        // IsExternal and OrgID.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }

        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
        writer.startUtf8Document();
        writer.startTag("GetFutureAppointmentDetailsRequest");
        // A null csn is sent as an empty string rather than passed to the writer.
        writer.writeTextElement("CSN", csn != null ? csn : "");
        writer.writeTextElement("IsCSNEncrypted", isCsnEncrypted ? Boolean.toString(true) : Boolean.toString(false));
        writer.writeTextElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        writer.writeTextElement("OrgID", organizationInfo.getOrganizationID());
        writer.writeTextElement("GroupPanels", "1");
        // GroupPanels and CanReceiveWaitListOffers are always sent as 1.
        writer.writeTextElement("CanReceiveWaitListOffers", "1");
        writer.endTag("GetFutureAppointmentDetailsRequest");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildConfirmAppointmentRequest(@NonNull Appointment appt) {
        XmlWriter w = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
        w.startUtf8Document();
        w.startTag("ConfirmAppointmentRequest");
        // Csn and Dat are each written only when present, so a request may carry either key, both,
        // or neither.
        if (!StringUtils.isNullOrEmpty(appt.getCsn())) {
            w.writeTextElement("Csn", appt.getCsn());
        }
        // Related appointments are confirmed too whenever the appointment has component
        // appointments.
        w.writeTextElement("ShouldConfirmRelatedAppointments", Boolean.toString(appt.hasComponentAppointments()));
        w.writeTextElement("IsExternal", Boolean.toString(appt.isExternalOrganization()));
        // getOrganizationInfo must not be null here, because the builder calls it without a check.
        w.writeTextElement("OrgID", appt.getOrganizationInfo().getOrganizationID());
        if (!StringUtils.isNullOrEmpty(appt.getDateText())) {
            w.writeTextElement("Dat", appt.getDateText());
        }

        w.endTag("ConfirmAppointmentRequest");
        w.endDocument();
        return w.toString();
    }

    /**
     * Passing a null list throws inside the try and is caught, so it yields an empty string and
     * markOffersAsViewed sends nothing.
     */
    private static String buildMarkOffersAsViewedRequest(List<Offer> offers) {
        XmlWriter writer;
        try {
            writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
            writer.startUtf8Document();
            writer.startTag("MarkOffersAsViewedRequest");
            writer.startTag("Offers");
            for (Offer offer : offers) {
                writer.startTag("OfferKey");
                writer.writeTextElement("AppointmentRequestID", offer.getWaitListEntry().getAppointmentRequestId());
                writer.writeTextElement("ID", offer.getOfferId());
                writer.writeTextElement("WaitListCSN", offer.getWaitListEntry().getCsn());
                writer.endTag("OfferKey");

            }
            writer.endTag("Offers");
            writer.endTag("MarkOffersAsViewedRequest");
            writer.endDocument();

        } catch (Exception e) {
            return "";
        }

        return writer.toString();
    }

    public static void updateWaitList(@NonNull final Appointment apt, @NonNull final WaitListUpdateAction action, @NonNull final WaitListCallback callback) {

        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {

            @Override
            public void onWebServiceError(@Nullable MyChartError error) {
                // Service errors are routed by action: ADD goes to onAddError and REMOVE to
                // onError.
                switch (action) {
                    case ADD: {
                        callback.onAddError(error);
                        break;
                    }
                    case REMOVE: {
                        callback.onError(error);
                        break;
                    }
                }
            }

            public void onResult(String output) {
                AutoWaitListResponse response = new AutoWaitListResponse();
                boolean success;
                try {
                    // Both actions parse the same AddAppointmentToWaitListResponse element; the
                    // action only decides which callback fires.
                    response.parse(XmlUtils.createParser(output), "AddAppointmentToWaitListResponse");
                } catch (XmlPullParserException | IOException e) {
                    switch (action) {
                        case ADD: {
                            callback.onAddError(null);
                            break;
                        }
                        case REMOVE: {
                            callback.onError(null);
                            break;
                        }
                    }
                    return;
                }
                // Parsing can succeed with a negative result, which is reported as a null error on
                // the action's error method.
                success = response.isSuccess();

                switch (action) {
                    case ADD: {
                        if (success) {
                            callback.onAdded();
                        } else {
                            callback.onAddError(null);
                        }
                        break;
                    }
                    case REMOVE: {
                        if (success) {
                            callback.onRemoved();
                        } else {
                            callback.onError(null);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onWebServiceComplete(Object output) {
                onResult((String) output);
            }
        });
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        try {
            // The body is built inline, and any exception from writing or posting is routed by
            // action, the same way as service errors.
            XmlWriter w = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
            w.startUtf8Document();
            w.startTag("AddAppointmentToWaitListRequest");
            w.writeTextElement("CSN", apt.getCsn());
            // The enum value goes out as text, for example REMOVE becomes 2.
            w.writeTextElement("AddRemove", String.valueOf(action.getValue()));
            w.writeTextElement("IsExternal", Boolean.toString(apt.isExternalOrganization()));
            w.writeTextElement("OrgID", apt.getOrganizationInfo().getOrganizationID());
            w.endTag("AddAppointmentToWaitListRequest");
            w.endDocument();
            String body = w.toString();
            task.postWithTimeout("Visits/AddAppointmentToWaitList", body, WPUser.getProxyIndex());
        } catch (Exception e) {
            switch (action) {
                case ADD: {
                    callback.onAddError(new MyChartError(e));
                    break;
                }
                case REMOVE: {
                    callback.onError(new MyChartError(e));
                    break;
                }
            }
        }
    }

    /**
     * Fetch AVS for the appointment and set the AvsPdfs on it.
     *
     * @param appointment PastAppointment to fetch AVS for
     * @param organizationInfo Information for the organization the appointment is from
     * @param orgId The organization ID the appointment is from
     * @param callback Callback for when the AVS load is complete
     */
    public static void fetchAvsForAppointment(@NonNull PastAppointment appointment, OrganizationInfo organizationInfo, String orgId, @NonNull PastAppointmentCallback callback) {
        // A null AVS list means there is nothing to fetch, so the visit is reported at once.
        if (appointment.getAvsPdfs() == null) {
            callback.onPastAppointmentLoaded(appointment);
            return;
        }

        // Load one at a time, starting over after each one is loaded.
        for (AvsPdf pdf : appointment.getAvsPdfs()) {
            // A document that already has bytes or is marked viewed is never requested again.
            // Because loadAvsPdf marks a document viewed before requesting it, each rescan moves
            // past the previous one whether its load succeeded or failed, so N documents cause at
            // most N requests.
            if (pdf.getFileBlob() != null && pdf.getFileBlob().length > 0) {
                continue;
            }

            if (pdf.isViewed()) {
                continue;
            }

            // Example: with three documents where the first has bytes, the second is viewed and
            // the third has a ticket, the third is loaded, the scan restarts, finds nothing left
            // and reports the visit. Unviewed documents without a ticket are skipped without being
            // marked.
            if (!StringUtils.isNullOrEmpty(pdf.getBlobResourceTicket())) {
                loadAvsPdf(pdf, appointment, organizationInfo, orgId, callback);
                return;
            }
        }

        // This point is reached only when no remaining document needs a request.
        callback.onPastAppointmentLoaded(appointment);
    }

    /**
     * Method for loading a single AVS pdf document
     *
     * @param pdf AvsPDF document to load
     * @param appointment PastAppointment object that the pdf is associated with
     * @param callback Callback for when the parent method loading AVS is complete
     */
    private static void loadAvsPdf(final AvsPdf pdf, final PastAppointment appointment, final OrganizationInfo organizationInfo, final String orgId, final PastAppointmentCallback callback) {
        // The organization sent with the blob request is orgId when given, otherwise the ID of an
        // external organization; an internal or missing organization leaves it null.
        String org = null;
        if (!StringUtils.isNullOrEmpty(orgId)) {
            org = orgId;
        } else if (organizationInfo != null && organizationInfo.isExternal()) {
            org = organizationInfo.getOrganizationID();
        }

        // The document is marked before the request so that the rescan in fetchAvsForAppointment
        // skips it even when the request fails or is never sent.
        pdf.markViewed();

        IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appApi != null) {
            UserContext userContext = appApi.getUserContext();
            GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI().createBlobResourceWebServiceForUser(
                userContext,
                pdf.getBlobResourceTicket(),
                org
            ).setCompleteListener(
                resultBytes -> attachAvsPdfBlob(pdf, appointment, organizationInfo, orgId, callback, resultBytes)
            ).setErrorListener(
                err -> onAvsLoadFailed(appointment, organizationInfo, orgId, callback, err)
            ).run();
        } else {
            // Without the application API the document stays without bytes, but it is already
            // marked viewed, so the rescan moves on to the next one.
            fetchAvsForAppointment(appointment, organizationInfo, orgId, callback);
        }
    }

    private static void attachAvsPdfBlob(final AvsPdf pdf, final PastAppointment appointment, final OrganizationInfo organizationInfo, final String orgId, final PastAppointmentCallback callback, final byte[] resultBytes) {
        // Stores the bytes on the document inside the appointment, then rescans for the next
        // document that still needs loading.
        pdf.setFileBlob(resultBytes);
        fetchAvsForAppointment(appointment, organizationInfo, orgId, callback);
    }

    private static void onAvsLoadFailed(final PastAppointment appointment, final OrganizationInfo organizationInfo, final String orgId, final PastAppointmentCallback callback, @Nullable WebServiceFailedException err) {
        // The failure is not reported; the document stays without bytes, and the rescan continues
        // with the remaining ones before the visit is delivered.
        fetchAvsForAppointment(appointment, organizationInfo, orgId, callback);
    }
}
