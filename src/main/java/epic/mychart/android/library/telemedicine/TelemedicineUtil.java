package epic.mychart.android.library.telemedicine;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;

import epic.mychart.android.library.general.WPUser;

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
}
