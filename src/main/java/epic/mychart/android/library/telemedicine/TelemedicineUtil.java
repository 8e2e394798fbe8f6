package epic.mychart.android.library.telemedicine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

/**
 * Video visit (telemedicine) helpers.
 */
public final class TelemedicineUtil {

    private TelemedicineUtil() {}

    /**
     * Whether video visits with other organizations (cross-organization telehealth) are supported by the server.
     */
    public static boolean isExternalVideoVisitSupported() {
        return WPUser.hasFeatureBit(EpicServicesAvailable2018.XORG_TELEHEALTH);
    }

    /**
     * Whether scheduled video visits, which open through the appointment's FDI link, can be
     * launched: the server supports appointment FDI links.
     */
    public static boolean isTelemedicineAvailable() {
        return WPUser.hasFeatureBit(EpicServicesAvailable2017.APPOINTMENT_FDI_LINKS);
    }

    /**
     * Called back with whether the provider has joined the video visit yet.
     */
    public interface ProviderStatusListener {
        void onError(MyChartError error);

        void onResponse(GetProviderStatusResponse response);
    }

    /**
     * Asks whether the provider is in the video visit yet: Telemedicine/GetProviderStatus (a path named here, beside
     * the visit's other Telemedicine services) for the visit's DAT and CSN, answered with IsProviderReady.
     */
    public static void getProviderStatus(Appointment appointment, final ProviderStatusListener listener) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<String>() {
            @Override
            public void onResponse(String result) {
                listener.onResponse(XmlUtils.parseFirstObject(result, "GetProviderStatusResponse", GetProviderStatusResponse.class));
            }

            @Override
            public void onError(MyChartError error) {
                listener.onError(error);
            }
        });
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
        writer.startUtf8Document();
        writer.startTag("GetProviderStatusRequest");
        writer.writeTextElement("Dat", appointment.getDateText());
        writer.writeTextElement("Csn", appointment.getCsn());
        writer.endTag("GetProviderStatusRequest");
        writer.endDocument();
        task.postWithTimeout("Telemedicine/GetProviderStatus", writer.toString(), WPUser.getProxyIndex());
    }

    /**
     * Starts the appointment's telemedicine visit without asking before it opens outside the app.
     */
    public static void launchTelemedicine(Appointment appointment, Activity activity) {
        startVideoVisit(appointment, activity, false);
    }

    /**
     * The video visit's hardware test (its get-ready item): the link the server returns for the visit's hardware-test
     * FDI id, with the visit's CSN and DAT.
     */
    public static void launchHardwareTest(Appointment appointment, Activity activity) {
        if (activity != null && appointment.hasHardwareTestFdiId()) {
            launchVisitLink(appointment.getHardwareTestFdiId(), appointment, activity, false);
        }
    }

    private static void launchVisitLink(String fdiId, Appointment appointment, Activity activity, boolean confirmIfExternal) {
        List<FeatureContextParameter> parameters = new ArrayList<>();
        parameters.add(new FeatureContextParameter("1", "CSN", appointment.getCsn()));
        parameters.add(new FeatureContextParameter("1", "DAT", appointment.getDateText()));
        CustomFeature.createFromUrl(fdiId, true).launchWithOptions(activity, parameters, appointment.getOrganizationInfo(), null, confirmIfExternal);
    }

    /**
     * Joins the video visit. A visit with an FDI id opens the link the server returns for it (with
     * the visit's CSN and DAT); confirmIfExternal asks first when that link opens outside the app.
     * Otherwise the in-app video visit starts once the camera and microphone are allowed, as
     * Telemedicine/Initialize answers.
     */
    public static void startVideoVisit(final Appointment appointment, Activity activity, boolean confirmIfExternal) {
        if (appointment.hasFdiId()) {
            launchVisitLink(appointment.getFdiId(), appointment, activity, confirmIfExternal);
        } else if (activity instanceof MyChartActivity) {
            final MyChartActivity host = (MyChartActivity) activity;
            PermissionUtil.requestPermissionsWithMessages(host, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    new PermissionUtil.PermissionResultCallback() {
                @Override
                public void onGranted() {
                    // All permissions granted.
                    initializeVideo(appointment, host);
                }

                @Override
                public void onSkip() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                }
            });
        }
    }

    private static void initializeVideo(final Appointment appointment, final MyChartActivity activity) {
        TelemedicineService.initializeVideo(activity, new ResponseCallback<String>() {
            @Override
            public void onResponse(String result) {
                InitVideoResponse response = ResponseParser.parse(result, "InitializeResponse", InitVideoResponse.class);
                if (response != null && response.isValid()) {
                    Intent intent = new Intent(activity, VidyoVisitActivity.class);
                    intent.putExtra("appointment", appointment);
                    intent.putExtra("initvideoresponse", response);
                    activity.startActivity(intent);
                } else if (response != null && response.hasError() && response.getError().getErrorID() == VideoError.VideoErrorID.PatientAlreadyConnected) {
                    activity.showMessage(R.string.videovisit_alreadyconnected_msg, R.string.videovisit_errortitle, false);
                } else {
                    activity.showMessage(R.string.videovisit_errormsg, R.string.videovisit_errortitle, false);
                }
            }

            @Override
            public void onError(MyChartError error) {
                activity.showError(error, false);
            }
        }, appointment.getDateText());
    }

    /**
     * Called back with the server's reply to a connection status update.
     */
    public interface ConnectionStatusListener {
        void onSuccess(String response);

        void onFailure(MyChartError error);
    }

    /**
     * Called back with the server's reply to the end of a video visit.
     */
    public interface EndVideoVisitListener {
        void onSuccess(String response);

        void onFailure(MyChartError error);
    }

    /**
     * Tells the server the patient has joined the video visit.
     */
    public static void setConnectionStatus(Appointment appointment, String videoVisitKey, final ConnectionStatusListener listener) {
        TelemedicineService.setConnectionStatus(appointment.getDateText(), videoVisitKey, TelemedicineService.ConnectionStatus.Joined,
                appointment.isExternalOrganization(), getOrganizationId(appointment), new ResponseCallback<String>() {
            @Override
            public void onError(MyChartError error) {
                listener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                listener.onSuccess(response);
            }
        });
    }

    /**
     * Tells the server the patient has hung up the video visit.
     */
    public static void endVideoVisit(Appointment appointment, String videoVisitKey, final EndVideoVisitListener listener) {
        TelemedicineService.setConnectionStatus(appointment.getDateText(), videoVisitKey, TelemedicineService.ConnectionStatus.Hangup,
                appointment.isExternalOrganization(), getOrganizationId(appointment), new ResponseCallback<String>() {
            @Override
            public void onError(MyChartError error) {
                listener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                listener.onSuccess(response);
            }
        });
    }

    /**
     * The SetStreamingStatus body for Telemedicine/SetStreamingStatus.
     * @param status 0-8, see VideoStreamStatus#getValue
     */
    public static String buildStreamingStatusRequest(String dat, String videoVisitKey, String status, Context context, boolean isExternal, String orgId) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2013_Service);
        writer.startUtf8Document();
        writer.startTag("SetStreamingStatus");
        writer.writeTextElement("Dat", dat);
        writer.writeTextElement("VideoVisitKey", videoVisitKey);
        writer.writeTextElement("StreamingStatus", status);
        writer.writeTextElement("IsExternal", Boolean.toString(isExternal));
        writer.writeTextElement("OrgID", orgId);
        writer.endTag("SetStreamingStatus");
        writer.endDocument();
        return writer.toString();
    }

    private static String getOrganizationId(Appointment appointment) {
        return appointment.getOrganizationInfo() == null ? null : appointment.getOrganizationInfo().getOrganizationID();
    }
}
