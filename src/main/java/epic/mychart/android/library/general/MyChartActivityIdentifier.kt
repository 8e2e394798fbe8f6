package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.TextUtil
import java.util.Locale

/**
 * Activity Identifier for deep links.
 *
 * Note: Property 'values' is a vararg instead of just one value because there can be several deep link feature
 * identifiers that handle the same action.
 */
enum class MyChartActivityIdentifier(vararg val values: String) {
    /**
     * No strings are passed here, so the values array is empty and featureString returns null for
     * this entry. findByFeature can never return it, because any over an empty array is false. The
     * entry is reachable only by direct reference, and it pairs the UNSUPPORTED base feature with
     * an Undefined API activity.
     */
    UNSUPPORTED() {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.UNSUPPORTED

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Takes nothing from the link, so every deep link that resolves here builds the same
     * parameterless AccountDeactivation activity.
     */
    ACCOUNT_DEACTIVATION(
        DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.ACCOUNT_DEACTIVATION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.AccountDeactivation()
    },
    /**
     * Has a base feature of its own, but getApiActivity returns Undefined. The base feature is
     * therefore the only thing specific to account recovery that this entry supplies.
     */
    ACCOUNT_RECOVERY(
        DeepLinkFeatureIdentifier.ACCOUNT_RECOVERY.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.ACCOUNT_RECOVERY

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Lists only the first account-settings string. ACCOUNT_SETTINGS2 and ACCOUNT_SETTINGS3 belong
     * to MOBILE_ACCOUNT_SETTINGS further down, which has a different base feature and returns
     * Undefined instead of AccountSettings.
     */
    ACCOUNT_SETTINGS(
        DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.ACCOUNT_SETTINGS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.AccountSettings()
    },
    /**
     * Two strings are listed. featureString reports the ADD_FLOWSHEET_READINGS one because it
     * comes first in the vararg list. Reordering the arguments changes featureString but not
     * whether lookup matches.
     */
    ADD_FLOWSHEET_READINGS(
            DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS.featureString,
            DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS2.featureString,
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.ADD_FLOWSHEET_READINGS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()

            // The flowsheet identifier is read from the "id" key. A link without that key still
            // yields AddFlowsheetReadings, carrying "" rather than Undefined.
            return WPAPIActivityIdentifier.AddFlowsheetReadings(params["id"] ?: "")
        }
    },
    /**
     * Both allergy strings lead to the same parameterless Allergies activity; no query value is
     * read.
     */
    ALLERGIES(
            DeepLinkFeatureIdentifier.ALLERGIES.featureString,
            DeepLinkFeatureIdentifier.ALLERGIES2.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.ALLERGIES

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Allergies()
    },
    APP_SETTINGS(
        DeepLinkFeatureIdentifier.APP_SETTINGS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APP_SETTINGS

        // The override narrows its declared return type to WPAPIActivityIdentifier.Undefined.
        // Kotlin accepts this because the subtype is returned where the wider type is declared.
        // Callers going through the abstract member still see WPAPIActivityIdentifier.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.Undefined =
            WPAPIActivityIdentifier.Undefined()
    },
    APPOINTMENT_ARRIVAL_CHECKIN(
        DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN.featureString,
        DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN2.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APPOINTMENT_ARRIVAL_CHECKIN

        // Only builds the parameter map and hands it to buildCheckIn. That helper is declared
        // inside this entry's body, so no other entry or outside caller can reach it.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            return buildCheckIn(params)
        }

        // Validates in a fixed order: patientIndex, startTime, csn, the current user, then the
        // patient at that index. It returns Undefined at the first failure, so the user lookup
        // runs only after the link's own parameters have passed. Example: patientIndex=0, a
        // parseable startTime, csn=123, a signed-in user with a patient at index 0, and
        // isUserInitiated=true gives AppointmentArrivalCheckIn("123", that patient, the parsed
        // time, USER_INITIATED).
        private fun buildCheckIn(params: Map<String, String?>): WPAPIActivityIdentifier {
            // A missing patientIndex, or one that is not a decimal integer such as "1a" or ""
            // (an empty value), becomes the -1 sentinel that is rejected below.
            val patientIndex = params["patientIndex"]?.toIntOrNull() ?: -1
            // Kotlin's String.toBoolean is true only for "true" in any letter case. So "TRUE" sets
            // the flag, while "1", "yes" or an empty value leave it false. An absent key takes the
            // "false" default, and the next line treats isUserInitiated the same way.
            val isInitiatedWithBeacons = (params["isInitiatedWithBeacons"] ?: "false").toBoolean()
            val isUserInitiated = (params["isUserInitiated"] ?: "false").toBoolean()

            // Only exactly -1 is rejected here, whether it came from the sentinel or was sent
            // literally. Another negative number such as -2 passes this check and is left to
            // getPatientAt; a null result from that call also ends in Undefined.
            if (patientIndex == -1) {
                return WPAPIActivityIdentifier.Undefined()
            }

            // The value is percent-decoded before parsing, so an escape such as %3A becomes ":"
            // before DateUtil reads the text as ISO 8601.
            val startTimeStr = Uri.decode(params["startTime"])
            val startTime = DateUtil.parseDate(startTimeStr, DateUtil.DateFormatType.ISO_8601)

            // A missing or unparsable startTime ends the check-in with Undefined rather than an
            // exception, as an unparsable patientIndex does above.
            if (startTime == null) {
                return WPAPIActivityIdentifier.Undefined()
            }

            // A present but empty csn passes, because only an absent key returns Undefined here.
            // The value is not checked for being numeric before it reaches
            // AppointmentArrivalCheckIn.
            val csn = params["csn"] ?: return WPAPIActivityIdentifier.Undefined()
            // The signed-in user is read from WPUser at call time. With nobody signed in, the link
            // resolves to Undefined even when every parameter is well formed.
            val user = WPUser.getCurrentUser() ?: return WPAPIActivityIdentifier.Undefined()
            val patient = user.getPatientAt(patientIndex) ?: return WPAPIActivityIdentifier.Undefined()

            // Beacons take precedence: a link with both isInitiatedWithBeacons=true and
            // isUserInitiated=true is recorded as BLUETOOTH_BEACONS. GEOLOCATION is chosen
            // whenever neither flag parsed as true, including when both keys are absent.
            val mechanism = when {
                isInitiatedWithBeacons -> WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS
                isUserInitiated -> WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED
                // Fallback to Geolocation
                else -> WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION
            }

            return WPAPIActivityIdentifier.AppointmentArrivalCheckIn(csn, patient, startTime, mechanism)
        }
    },
    /**
     * Reads nothing from the link; setup is a parameterless activity, unlike the check-in entry
     * above, which needs patient, time and visit values.
     */
    APPOINTMENT_ARRIVAL_SETUP(
        DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_SETUP.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APPOINTMENT_ARRIVAL_SETUP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.AppointmentArrivalSetup()
    },
    /**
     * Lists both the appointments string and the visits string, and builds the same
     * AppointmentList for either. featureString returns the appointments string because it is
     * first.
     */
    APPOINTMENT_LIST(
            DeepLinkFeatureIdentifier.APPOINTMENTS.featureString,
            DeepLinkFeatureIdentifier.VISITS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APPOINTMENTS_LIST

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.AppointmentList()
    },
    APPOINTMENT_TICKET_DECLINE(
        DeepLinkFeatureIdentifier.APPOINTMENT_TICKET_DECLINE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APPOINTMENT_TICKET_DECLINE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // A missing ticketId yields AppointmentTicketDecline(""), not Undefined, so an empty
            // identifier reaches the activity.
            val ticketId = params["ticketId"] ?: ""
            return WPAPIActivityIdentifier.AppointmentTicketDecline(ticketId)
        }
    },
    APP_PREFERENCES(
        DeepLinkFeatureIdentifier.APP_PREFERENCES.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.APP_PREFERENCES

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    ASK_QUESTION(
        DeepLinkFeatureIdentifier.ASK_QUESTION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ASK_QUESTION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.AskAQuestion()
    },
    /**
     * Three questionnaire strings are listed here, yet getApiActivity returns Undefined for all of
     * them. Only the base feature distinguishes this entry from QUESTIONNAIRES.
     */
    ASK_QUESTIONNAIRE(
        DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE.featureString,
            DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE2.featureString,
            DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE3.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ASK_QUESTIONNAIRE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Pairs its own base feature with Undefined; no document identifier is read from the link
     * here.
     */
    AVS_PDF(
        DeepLinkFeatureIdentifier.AVS_PDF.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.AVS_PDF

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    BATTERY_SAVER_SETTINGS(
            DeepLinkFeatureIdentifier.BATTERY_SAVER_SETTINGS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.BATTERY_SAVER_SETTINGS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.Undefined =
                    WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Reads no parameters; BedsideSelfServiceTabletCode is built the same way for every link that
     * matches.
     */
    BEDSIDE_SELF_SERVICE_TABLET_CODE(
        DeepLinkFeatureIdentifier.BEDSIDE_SELF_SERVICE_TABLET_CODE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BEDSIDE_SELF_SERVICE_TABLET_CODE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.BedsideSelfServiceTabletCode()
    },
    BEDSIDE_TV_VIDEO_VISIT_INFO(
        DeepLinkFeatureIdentifier.BEDSIDE_TV_VIDEO_VISIT_INFO.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BEDSIDE_TV_VIDEO_VISIT_INFO

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Lists the auto-pay string and its mode variant. The two keys read below default
     * independently, so a link carrying only context=5 gives BillingAutoPay("", "5").
     */
    BILLING_AUTO_PAY_SIGNUP(
            DeepLinkFeatureIdentifier.BILLING_AUTO_PAY.featureString,
            DeepLinkFeatureIdentifier.BILLING_AUTO_PAY_MODE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BILLING_AUTO_PAY_SIGNUP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val accountId = params["accountId"]
            // The billing system id comes from the "context" key, the same key that
            // BILLING_CUSTOMER_SERVICE and BILLING_PAYMENT read.
            val billingSystemId = params["context"]

            return WPAPIActivityIdentifier.BillingAutoPay(accountId ?: "", billingSystemId ?: "")
        }
    },
    BILLING_CUSTOMER_SERVICE(
            DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // The account is read from the "account" key, not the "accountId" key used by the
            // auto-pay and payment entries. A link carrying accountId=7 and no account key gives
            // BillingCustomerService("", ...).
            val accountNumber = params["account"]
            val billingSystemId = params["context"]

            return WPAPIActivityIdentifier.BillingCustomerService(accountNumber ?: "", billingSystemId ?: "")
        }
    },
    /**
     * Both detail strings give Undefined, so no account or billing-system value from the link is
     * carried forward.
     */
    BILLING_DETAILS(
            DeepLinkFeatureIdentifier.BILLING_DETAILS.featureString,
            DeepLinkFeatureIdentifier.BILLING_ACCOUNT_DETAILS_MODE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BILLING_DETAILS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    BILLING_DOCUMENT(
            DeepLinkFeatureIdentifier.BILLING_DOCUMENT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BILLING_DOCUMENT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    BILLING_PAYMENT(
            DeepLinkFeatureIdentifier.BILLING_PAYMENTS.featureString,
            DeepLinkFeatureIdentifier.BILLING_PAYMENTS_MODE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BILLING_PAYMENTS

        // Reads the same two keys as BILLING_AUTO_PAY_SIGNUP. Example: accountId=42 and context=3
        // gives BillingPayment("42", "3"); with neither key present it gives BillingPayment("",
        // "").
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val accountId = params["accountId"]
            val billingSystemId = params["context"]

            return WPAPIActivityIdentifier.BillingPayment(accountId ?: "", billingSystemId ?: "")
        }
    },
    BILLING_SUMMARY(
            DeepLinkFeatureIdentifier.BILLING.featureString,
            DeepLinkFeatureIdentifier.BILLING2.featureString
    ) {
        // The base feature is BILLING_ACCOUNTS_LIST, whose name differs from the entry name, while
        // the API activity is BillingSummary.
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BILLING_ACCOUNTS_LIST

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.BillingSummary()
    },
    BLOB_SCAN_PDF(
            DeepLinkFeatureIdentifier.BLOB_SCAN_PDF.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BLOB_SCAN_PDF

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * BluetoothDeviceConnection takes no arguments. The disconnection entry below is the one that
     * reads a device identifier.
     */
    BLUETOOTH_DEVICE_CONNECTION(
        DeepLinkFeatureIdentifier.BLUETOOTH_DEVICE_CONNECTION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.BluetoothDeviceConnection()
    },
    BLUETOOTH_DEVICE_DISCONNECTION(
        DeepLinkFeatureIdentifier.BLUETOOTH_DEVICE_DISCONNECTION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BLUETOOTH_DEVICE_DISCONNECTION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // An absent deviceId becomes "", so BluetoothDeviceDisconnection is built even when
            // the link names no device.
            val deviceId = params["deviceId"]?: ""
            return WPAPIActivityIdentifier.BluetoothDeviceDisconnection(deviceId)
        }
    },
    CANCEL_APPOINTMENT(
            DeepLinkFeatureIdentifier.CANCEL_APPOINTMENT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CANCEL_APPOINTMENT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.Undefined =
            WPAPIActivityIdentifier.Undefined()
    },
    CARE_COMPANION(
            DeepLinkFeatureIdentifier.CARE_COMPANION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CARE_COMPANION

        // The return type is narrowed to CareCompanion, so code holding this specific entry's type
        // sees the concrete activity type. CARE_COMPANION_SETTINGS does the same with its own
        // type.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.CareCompanion =
            WPAPIActivityIdentifier.CareCompanion()
    },
    CARE_COMPANION_LINK_TASK(
        DeepLinkFeatureIdentifier.CARE_COMPANION_LINK_TASK.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CARE_COMPANION_LINK_TASK

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()

            return WPAPIActivityIdentifier.CareCompanionLinkTask(
                params["ltkID"] ?: "",
                params["ltkInstant"] ?: ""
            )
        }
    },
    CARE_COMPANION_SETTINGS(
        DeepLinkFeatureIdentifier.CARE_COMPANION_SETTINGS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CARE_COMPANION_SETTINGS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.CareCompanionSettings =
            WPAPIActivityIdentifier.CareCompanionSettings()
    },
    CARE_JOURNEYS(
        DeepLinkFeatureIdentifier.CARE_JOURNEYS.featureString
    ) {
        // One of many entries whose base feature is GENERIC_MO_JUMP. For these entries baseFeature
        // alone cannot tell them apart; only the activity returned by getApiActivity differs.
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.CareJourneys()
    },
    CARE_TEAM(
        DeepLinkFeatureIdentifier.CARE_TEAM.featureString,
        DeepLinkFeatureIdentifier.CARE_TEAM2.featureString
    ) {
        // The base feature is CARE_TEAM_ACTIVITY for both care-team strings, and the API activity
        // is the parameterless CareTeam.
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CARE_TEAM_ACTIVITY

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.CareTeam()
    },
    CHANGE_PASSWORD(
            DeepLinkFeatureIdentifier.CHANGE_PASSWORD.featureString,
            DeepLinkFeatureIdentifier.CHANGE_PASSWORD2.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CHANGE_PASSWORD

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.ChangePassword()
    },
    /**
     * Matches the SHORTCUT_PERSONALIZATION string and maps it to ChangeShortcuts, so the entry
     * name and the string it matches differ.
     */
    CHANGE_SHORTCUTS(
            DeepLinkFeatureIdentifier.SHORTCUT_PERSONALIZATION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.SHORTCUT_PERSONALIZATION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.ChangeShortcuts()
    },
    /**
     * Shares GENERIC_MO_JUMP with the other generic entries. Its getApiActivity uses a block body
     * where others use an expression body; the result is the same kind of parameterless activity.
     */
    CLAIMS(
            DeepLinkFeatureIdentifier.CLAIMS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Claims()
        }
    },
    COMMUNICATION_PREFERENCES(
            DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES.featureString,
            DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES2.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CommunicationPreferences()
        }
    },
    /**
     * Three strings, including the linked variant, all produce LinkMyAccounts, so the API activity
     * cannot show which of the three matched.
     */
    COMMUNITY_MANAGE(
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE.featureString,
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE2.featureString,
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.COMMUNITY_MANAGE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.LinkMyAccounts()
    },
    COMMUNITY_RESOURCES(
            DeepLinkFeatureIdentifier.COMMUNITY_RESOURCES.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CommunityResources()
        }
    },
    /**
     * The base feature is COMMUNITY_UPDATE, distinct from COMMUNITY_MANAGE above, and the API
     * activity is Undefined.
     */
    COMMUNITY_UPDATE_MY_ACCOUNTS(
        DeepLinkFeatureIdentifier.COMMUNITY_UPDATE_MY_ACCOUNTS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.COMMUNITY_UPDATE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    COMPUTER_READABLE_EXPORT(
            DeepLinkFeatureIdentifier.COMPUTER_READABLE_EXPORT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ComputerReadableExport()
        }
    },
    CONTACT_LENS_PRESCRIPTION(
        DeepLinkFeatureIdentifier.CONTACT_LENS_PRESCRIPTION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ContactLensPrescription()
        }
    },
    CONTACT_VERIFICATION(
        DeepLinkFeatureIdentifier.CONTACT_VERIFICATION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CONTACT_VERIFICATION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.ContactVerification()
    },
    /**
     * Kept separate from CONTACT_VERIFICATION, with its own string, base feature and API activity.
     */
    UNIQUE_CONTACT_VERIFICATION(
            DeepLinkFeatureIdentifier.UNIQUE_CONTACT_VERIFICATION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.UNIQUE_CONTACT_VERIFICATION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.UniqueContactVerification()
    },
    CONTINUING_CARE(
            DeepLinkFeatureIdentifier.CONTINUING_CARE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CONTINUING_CARE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // The encounter key is "nowEncounterCSN", the same key FRIENDS_AND_FAMILY_UPDATES
            // reads. A missing value gives ContinuingCare("").
            val nowEncounterCSN = params["nowEncounterCSN"] ?: ""
            return WPAPIActivityIdentifier.ContinuingCare(nowEncounterCSN)
        }
    },
    /**
     * Shares the CONTINUING_CARE base feature with the entry above, but reads no encounter and
     * returns Undefined. The two entries therefore differ only in their API activity.
     */
    CONTINUING_CARE_LIST(
            DeepLinkFeatureIdentifier.CONTINUING_CARE_LIST.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CONTINUING_CARE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    COPYRIGHT(
            DeepLinkFeatureIdentifier.COPYRIGHT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.COPYRIGHT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Copyright()
    },
    COST_CALCULATOR(
        DeepLinkFeatureIdentifier.COST_CALCULATOR.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CostCalculator()
        }
    },
    COVID_STATUS(
            DeepLinkFeatureIdentifier.COVID_STATUS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.COVID_STATUS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.CovidStatus()
    },
    /**
     * Both customer-service strings map to the GET_CUSTOMER_SERVICE base feature. The separate
     * billing customer-service entry uses GET_BILLING_CUSTOMER_SERVICE instead.
     */
    CUSTOMER_SERVICE(
            DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.featureString,
            DeepLinkFeatureIdentifier.CUSTOMER_SERVICE2.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GET_CUSTOMER_SERVICE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.CustomerService()
    },
    CUSTOM_MODE(
            DeepLinkFeatureIdentifier.CUSTOM_MODE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.CUSTOM_MODE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    /**
     * This entry, like CUSTOM_MODE, SVG_THEME_LIBRARY and DEBUG_THEME_SELECTOR around it, has its
     * own base feature and an Undefined API activity.
     */
    BUTTON_SANDBOX(
            DeepLinkFeatureIdentifier.BUTTON_SANDBOX.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.BUTTON_SANDBOX

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    SVG_THEME_LIBRARY(
            DeepLinkFeatureIdentifier.SVG_THEME_LIBRARY.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.SVG_THEME_LIBRARY

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    DEBUG_THEME_SELECTOR(
            DeepLinkFeatureIdentifier.DEBUG_THEME_SELECTOR.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DEBUG_THEME_SELECTOR

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    DAY_AT_A_GLANCE(
            DeepLinkFeatureIdentifier.DAY_AT_A_GLANCE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.DayAtAGlance()
        }
    },
    DEBUG_APPOINTMENT_MONITORING(
            DeepLinkFeatureIdentifier.DEBUG_APPOINTMENT_MONITORING.featureString
    ) {
        // The base feature is TEST_APPOINTMENT_MONITORING, whose name differs from the entry name.
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.TEST_APPOINTMENT_MONITORING

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    DEBUG_HEALTH_DATA_SYNC_LOGS(
            DeepLinkFeatureIdentifier.DEBUG_HEALTH_DATA_SYNC_LOGS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DEBUG_HEALTH_DATA_SYNC_LOGS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    DETAILED_PUSH_SETUP(
            DeepLinkFeatureIdentifier.DETAILED_PUSH_SETUP.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DETAILED_PUSH_SETUP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    DOCUMENT_COLLECTOR(
            DeepLinkFeatureIdentifier.DOCUMENT_COLLECTOR.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DOCUMENT_COLLECTOR

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // Reads only dcsId. The download and attachment entries below additionally read dcsExt
            // and org.
            return WPAPIActivityIdentifier.DocumentCollector(params["dcsId"] ?: "")
        }
    },
    DOCUMENT_DOWNLOAD(
            DeepLinkFeatureIdentifier.DOCUMENT_DOWNLOAD.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DOCUMENT_DOWNLOAD

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // DOCUMENT_DOWNLOAD, OPEN_ATTACHMENT and TIFF_ATTACHMENT read the same three keys,
            // dcsId, dcsExt and org, in that order. Each missing key becomes "" independently, so
            // dcsId=9 alone gives ("9", "", "").
            val dcsId = params["dcsId"] ?: ""
            val dcsExt = params["dcsExt"] ?: ""
            val org = params["org"] ?: ""

            return WPAPIActivityIdentifier.DocumentDownload(dcsId, dcsExt, org)
        }
    },
    /**
     * The requested-records string also resolves here, so it produces DocumentHub as well.
     */
    DOCUMENT_HUB(
        DeepLinkFeatureIdentifier.DOCUMENT_HUB.featureString,
        DeepLinkFeatureIdentifier.REQUESTED_RECORDS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.DOCUMENT_HUB

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.DocumentHub()
        }
    },
    DRIVING_DIRECTIONS(
            DeepLinkFeatureIdentifier.DRIVING_DIRECTIONS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.DRIVING_DIRECTIONS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // The address defaults to "", but latitude and longitude are passed on as nullable
            // strings without parsing. A link with only latitude=45.1 gives DrivingDirections("",
            // "45.1", null).
            return WPAPIActivityIdentifier.DrivingDirections(params["address"] ?: "", params["latitude"], params["longitude"])
        }
    },
    ECHECKIN(
            DeepLinkFeatureIdentifier.ECHECKIN.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ECHECKIN

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // isCsnEncrypted uses toBoolean, so any letter case of "true" sets it. A missing
                // flag gives false, and a missing csn gives "".
                return WPAPIActivityIdentifier.EcheckIn(params["csn"] ?: "", params["isCsnEncrypted"]?.toBoolean() ?: false)
            }
    },
    ECHECKIN_ADDITIONAL_STEPS(
            DeepLinkFeatureIdentifier.ECHECKIN_ADDITIONAL_STEPS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ECHECKIN_ADDITIONAL_STEPS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val legacyCsn = params["csn"] ?: ""
                // ecsn wins whenever its key is present, even if empty, and csn is only the
                // fallback. Examples: csn=123 alone gives ("123", false); ecsn=X1 gives ("X1",
                // true); ecsn="" with csn=123 gives ("", false), because the flag requires a
                // non-empty ecsn.
                val ecsn = params["ecsn"] ?: legacyCsn
                return WPAPIActivityIdentifier.EcheckInAdditionalSteps(ecsn, !params["ecsn"].isNullOrEmpty())
            }
    },
    EDUCATION(
            DeepLinkFeatureIdentifier.EDUCATION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.EDUCATION

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val titleId = params["titleId"]

                // An absent or empty titleId opens the general Education activity; any other value
                // opens that title's table of contents.
                return if (titleId.isNullOrEmpty())
                    WPAPIActivityIdentifier.Education()
                else
                    WPAPIActivityIdentifier.EducationTableOfContents(titleId)
            }
    },
    EDUCATION_POINT(
            DeepLinkFeatureIdentifier.EDUCATION_POINT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.EDUCATION_POINT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // Reads four keys, iedID, ltkID, ltkInstant and taskTitle, each defaulting to "" on
            // its own. iedID and ltkID are spelled with a capital "ID".
            val iedId = params["iedID"] ?: ""
            val ltkId = params["ltkID"] ?: ""
            val ltkInstant = params["ltkInstant"] ?: ""
            val taskTitle = params["taskTitle"] ?: ""

            return WPAPIActivityIdentifier.EducationPoint(iedId, ltkId, ltkInstant, taskTitle)
        }
    },
    EMAIL_VERIFICATION(
            DeepLinkFeatureIdentifier.EMAIL_VERIFICATION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.EMAIL_VERIFICATION

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.EmailVerification()
    },
    /**
     * Four e-visit strings are listed, and all give the same parameterless Evisit activity.
     */
    E_VISIT(
            DeepLinkFeatureIdentifier.EVISIT.featureString,
            DeepLinkFeatureIdentifier.EVISIT2.featureString,
            DeepLinkFeatureIdentifier.EVISIT3.featureString,
            DeepLinkFeatureIdentifier.EVISIT4.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.EVISIT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Evisit()
    },
    EYEGLASS_PRESCRIPTION(
            DeepLinkFeatureIdentifier.EYEGLASS_PRESCRIPTION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.EyeglassPrescription()
            }
    },
    FAMILY_ACCESS(
            DeepLinkFeatureIdentifier.FAMILY_ACCESS.featureString,
            DeepLinkFeatureIdentifier.FAMILY_ACCESS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.FAMILY_ACCESS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.FamilyAccess()
    },
    /**
     * Three strings map to FDI_LINK_ACTIVITY with an Undefined API activity.
     */
    FDI(
            DeepLinkFeatureIdentifier.FDI.featureString,
            DeepLinkFeatureIdentifier.FDI2.featureString,
            DeepLinkFeatureIdentifier.FDI3.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.FDI_LINK_ACTIVITY

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    FEATURE_LIBRARY(
            DeepLinkFeatureIdentifier.FEATURE_LIBRARY.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.FeatureLibrary()
    },
    FINANCIAL_ASSISTANCE(
            DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE.featureString,
            DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.FINANCIAL_ASSISTANCE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.FinancialAssistance()
            }
    },
    FLOWSHEET_DETAILS(
            DeepLinkFeatureIdentifier.FLOWSHEET_DETAILS.featureString
    ) {
        override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.FLOWSHEET_DETAILS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            // A missing episodeId becomes "", so FlowsheetDetails is always built rather than
            // falling back to Undefined.
            val episodeId = params["episodeId"] ?: ""

            return WPAPIActivityIdentifier.FlowsheetDetails(episodeId)
        }
    },
    FRIENDS_AND_FAMILY_UPDATES(
            DeepLinkFeatureIdentifier.FRIENDS_AND_FAMILY_UPDATES.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.FRIENDS_AND_FAMILY_UPDATES

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val nowEncounterCSN = params["nowEncounterCSN"] ?: ""
            return WPAPIActivityIdentifier.FriendsAndFamilyUpdates(nowEncounterCSN)
        }
    },
    FUTURE_APPOINTMENT_DETAILS(
            DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.FUTURE_APPOINTMENT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val legacyCsn = params["csn"] ?: ""
            val ecsn = params["ecsn"] ?: legacyCsn
            // The encrypted flag is true if an ecsn key is present at all, or if the csn is not a
            // whole number that fits a Long. Examples: csn=12345 gives ("12345", false); csn=abc
            // gives ("abc", true); no keys gives ("", true), because "" does not parse. Unlike
            // ECHECKIN_ADDITIONAL_STEPS, an empty ecsn still counts as encrypted.
            val isEcsnEncrypted = params["ecsn"] != null || legacyCsn.toLongOrNull() == null
            return WPAPIActivityIdentifier.FutureAppointmentDetails(ecsn, isEcsnEncrypted)
        }
    },
    GENETIC_PROFILE(
            DeepLinkFeatureIdentifier.GENETIC_PROFILE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.GeneticProfile()
    },
    GOALS(
            DeepLinkFeatureIdentifier.GOALS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Goals()
    },
    GROWTH_CHARTS(
            DeepLinkFeatureIdentifier.GROWTH_CHARTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.GrowthCharts()
    },
    HEALTH_CONNECT_ONBOARDING(
            DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_CONNECT_ONBOARDING

            // This entry and HEALTH_CONNECT_SETTINGS both narrow their return type to Undefined
            // and differ only in base feature.
            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.Undefined =
                WPAPIActivityIdentifier.Undefined()
    },
    HEALTH_CONNECT_SETTINGS(
            DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_CONNECT_SETTINGS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.Undefined =
                WPAPIActivityIdentifier.Undefined()
    },
    HEALTH_CONNECTIONS(
            DeepLinkFeatureIdentifier.HEALTH_CONNECTIONS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_CONNECTIONS

            // HealthConnections is also produced by TRACK_MY_HEALTH when its workflow is
            // connection-list. That entry reports the TRACK_MY_HEALTH base feature rather than
            // HEALTH_CONNECTIONS.
            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier.HealthConnections =
                WPAPIActivityIdentifier.HealthConnections()
    },
    HEALTH_ISSUES(
            DeepLinkFeatureIdentifier.HEALTH_ISSUES.featureString,
            DeepLinkFeatureIdentifier.HEALTH_ISSUES2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_ISSUES

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.HealthIssues()
    },
    HEALTH_LINKS(
            DeepLinkFeatureIdentifier.HEALTH_LINKS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_LINKS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.HealthLinks()
    },
    /**
     * Three health-summary strings are listed, and all give HealthSummary.
     */
    HEALTH_SUMMARY(
            DeepLinkFeatureIdentifier.HEALTH_SUMMARY.featureString,
            DeepLinkFeatureIdentifier.HEALTH_SUMMARY2.featureString,
            DeepLinkFeatureIdentifier.HEALTH_SUMMARY3.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HEALTH_SUMMARY

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.HealthSummary()
    },
    HEALTH_REMINDERS(
            DeepLinkFeatureIdentifier.HEALTH_REMINDERS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() {
                // With no current server, the getter returns UNSUPPORTED before any feature check.
                // The result is recomputed on every read, so it can change after a server is
                // chosen.
                val currentServer = WebServer.currentServer ?: return BaseFeatureType.UNSUPPORTED

                return when {
                    currentServer.isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT) -> BaseFeatureType.PREVENTIVE_CARE
                    WebServer.currentServer!!.isFeatureAvailable(SupportedFeature.HOME_PAGE) -> BaseFeatureType.HEALTH_REMINDERS_LIST
                    else -> MyChartActivityIdentifier.TODO.baseFeature
                }
            }

        // Whatever base feature the getter above chooses, the API activity is Undefined.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    /**
     * The entry name is HISTORY_QUESTIONNAIRE while its string is HISTORY_QNR; the API activity
     * takes no parameters.
     */
    HISTORY_QUESTIONNAIRE(
            DeepLinkFeatureIdentifier.HISTORY_QNR.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.HISTORY_QUESTIONNAIRE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.HistoryQuestionnaire()
            }
    },
    IMMUNIZATIONS(
            DeepLinkFeatureIdentifier.IMMUNIZATIONS.featureString,
            DeepLinkFeatureIdentifier.IMMUNIZATIONS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.IMMUNIZATIONS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Immunizations()
    },
    IMPLANTS(
            DeepLinkFeatureIdentifier.IMPLANTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.Implants()
            }
    },
    INSURANCE_CARD(
        DeepLinkFeatureIdentifier.INSURANCE_CARD.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.InsuranceCard()
            }
    },
    INSURANCE_HUB(
        DeepLinkFeatureIdentifier.INSURANCE_HUB.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // The coverage id is read from "cvgId" and defaults to "". The other insurance
                // entries take no parameters.
                val cvgId = params["cvgId"] ?: ""
                return WPAPIActivityIdentifier.InsuranceHub(cvgId)
            }
    },
    INSURANCE_COVERAGE_DETAILS(
        DeepLinkFeatureIdentifier.INSURANCE_COVERAGE_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.InsuranceCoverageDetails()
            }
    },
    INSURANCE_SUMMARY(
        DeepLinkFeatureIdentifier.INSURANCE_SUMMARY.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.InsuranceSummary()
            }
    },
    /**
     * Pairs GENERIC_MO_JUMP with Undefined, so neither member carries anything specific to this
     * link.
     */
    JUMP_TO_MYCHART_CENTRAL(
        DeepLinkFeatureIdentifier.JUMP_TO_MYCHART_CENTRAL.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LANGUAGE_PICKER(
            DeepLinkFeatureIdentifier.LANGUAGE_PICKER.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LANGUAGE_PICKER

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.LanguagePicker()
    },
    LEARN_MORE(
            DeepLinkFeatureIdentifier.LEARN_MORE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.LearnMore()
    },
    /**
     * This entry and the LEGACY entries after it each return Undefined. Their base features keep a
     * LEGACY prefix, except LEGACY_INSURANCE_CARDS, which uses INSURANCE_LEGACY.
     */
    LEGACY_GENERAL_QUESTIONNAIRE(
            DeepLinkFeatureIdentifier.LEGACY_GENERAL_QNR.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LEGACY_GENERAL_QUESTIONNAIRE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LEGACY_GET_MEDICAL_ADVICE(
            DeepLinkFeatureIdentifier.LEGACY_MEDICAL_ADVICE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LEGACY_GET_MEDICAL_ADVICE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LEGACY_INSURANCE_CARDS(
            DeepLinkFeatureIdentifier.LEGACY_INSURANCE_CARDS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.INSURANCE_LEGACY

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LEGACY_MESSAGE_DETAIL(
            DeepLinkFeatureIdentifier.LEGACY_MESSAGE_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LEGACY_MESSAGE_DETAIL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE(
            DeepLinkFeatureIdentifier.LEGACY_CUSTOMER_SERVICE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LEGACY_GET_CUSTOMER_SERVICE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LEGACY_TRACK_MY_HEALTH(
            DeepLinkFeatureIdentifier.LEGACY_TRACK_MY_HEALTH.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LEGACY_TRACK_MY_HEALTH

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    LETTERS(
            DeepLinkFeatureIdentifier.LETTERS.featureString,
            DeepLinkFeatureIdentifier.LETTERS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LETTERS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Letters()
    },
    LOCATION_FINDER(
            DeepLinkFeatureIdentifier.LOCATION_FINDER.featureString,
            DeepLinkFeatureIdentifier.LOCATION_FINDER2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LOCATION_FINDER

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.LocationFinder()
    },
    LOCATION_FINDER_RESULTS(
        DeepLinkFeatureIdentifier.LOCATION_FINDER_RESULTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LOCATION_FINDER_RESULTS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // Both values are passed on as nullable, with no "" default. A link with neither
                // key gives LocationFinderResults(null, null), the same handling
                // PROVIDER_FINDER_RESULTS uses.
                val termId = params["termId"]
                val searchString = params["searchString"]

                return WPAPIActivityIdentifier.LocationFinderResults(termId, searchString)
            }
    },
    /**
     * The switch-organization string also resolves here, so it gets the LOGOUT base feature and an
     * Undefined activity.
     */
    LOGOUT(
            DeepLinkFeatureIdentifier.LOGOUT.featureString,
            DeepLinkFeatureIdentifier.SWITCH_ORG.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.LOGOUT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    GOTO_SIGNUP(
            DeepLinkFeatureIdentifier.GOTO_SIGNUP.featureString
    ) {
            // GOTO_SIGNUP reports the same LOGOUT base feature as the LOGOUT entry. Only the
            // matched string distinguishes the two.
            override val baseFeature: BaseFeatureType
                    get() = BaseFeatureType.LOGOUT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                    WPAPIActivityIdentifier.Undefined()
    },
    MANAGE_LINKED_DEVICES(
            DeepLinkFeatureIdentifier.MANAGE_LINKED_DEVICES.featureString
    ) {
            override val baseFeature: BaseFeatureType
                    get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ManageLinkedDevices()
            }
    },
    /**
     * The education-question string also resolves here, so it yields the GET_MEDICAL_ADVICE base
     * feature and MedicalAdvice.
     */
    MEDICAL_ADVICE(
            DeepLinkFeatureIdentifier.MEDICAL_ADVICE.featureString,
            DeepLinkFeatureIdentifier.EDUCATION_QUESTION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GET_MEDICAL_ADVICE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.MedicalAdvice()
    },
    MEDICARE_PRESCRIPTION_PAY_PLAN(
            DeepLinkFeatureIdentifier.MEDICARE_PRESCRIPTION_PAY_PLAN.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.MedicarePrescriptionPayPlan()
            }
    },
    MEDICATIONS(
            DeepLinkFeatureIdentifier.MEDICATIONS.featureString,
            DeepLinkFeatureIdentifier.MEDICATIONS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MEDICATIONS_LIST

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Medications()
    },
    MESSAGES(
            DeepLinkFeatureIdentifier.MESSAGES.featureString,
            DeepLinkFeatureIdentifier.MESSAGES2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MESSAGES_LIST

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Messages()
    },
    MESSAGE_DETAIL(
            DeepLinkFeatureIdentifier.MESSAGE_DETAILS.featureString,
            DeepLinkFeatureIdentifier.MESSAGE_DETAILS2.featureString,
            DeepLinkFeatureIdentifier.CONVERSATION_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MESSAGE_DETAIL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // "id" is tried first, then "mid", then "". A present but empty "id" is kept even
                // if "mid" has a value, because the elvis operator only falls through on null.
                val msgId = params["id"] ?: params["mid"] ?: ""

                return WPAPIActivityIdentifier.MessageDetails(msgId)
            }
    },
    /**
     * Owns the second and third account-settings strings, with the MOBILE_ACCOUNT_SETTINGS base
     * feature and an Undefined activity, unlike ACCOUNT_SETTINGS.
     */
    MOBILE_ACCOUNT_SETTINGS(
            DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS2.featureString,
            DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS3.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MOBILE_ACCOUNT_SETTINGS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    MOBILE_APP_REVIEW(
            DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MOBILE_APP_REVIEW

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    MOBILE_PERSONALIZE(
            DeepLinkFeatureIdentifier.PERSONALIZE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PERSONALIZE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Personalize()
    },
    MOBILE_VERIFICATION(
        DeepLinkFeatureIdentifier.MOBILE_VERIFICATION.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MOBILE_VERIFICATION

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.MobileVerification()
    },
    MY_DOCUMENTS(
            DeepLinkFeatureIdentifier.MY_DOCUMENTS.featureString,
            DeepLinkFeatureIdentifier.MY_DOCUMENTS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MY_DOCUMENTS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.MyDocuments()
    },
    MYCHART_HOME(
        DeepLinkFeatureIdentifier.MYCHART_HOME.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    MYCHART_NOW_HOME(
            DeepLinkFeatureIdentifier.MYCHART_NOW_HOME.featureString,
            DeepLinkFeatureIdentifier.MYCHART_NOW_HOME2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.MYCHART_NOW_HOME

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.MyChartNowHome()
    },
    /**
     * The base feature is EXTERNAL_PAYMENT_WINDOW, whose name differs from the entry name, and the
     * API activity is Undefined.
     */
    NATIVE_EXTERNAL_PAYMENTS(
            DeepLinkFeatureIdentifier.NATIVE_EXTERNAL_PAYMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.EXTERNAL_PAYMENT_WINDOW

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    NOTIFICATION_PREFERENCES(
        DeepLinkFeatureIdentifier.NOTIFICATION_PREFERENCES.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.NOTIFICATION_PREFERENCES

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    ONDEMANDTELEHEALTH(
            DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH.featureString,
            DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH2.featureString
    ) {
            // Both telehealth strings map to the QUICKSCHEDULE base feature.
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.QUICKSCHEDULE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                var rfvId = params["rfvId"]

                // selRfvId is consulted only when rfvId is absent. An empty rfvId is kept as "",
                // and with both keys missing OnDemandVideoVisit receives null.
                if (rfvId == null) {
                    rfvId = params["selRfvId"]
                }

                return WPAPIActivityIdentifier.OnDemandVideoVisit(rfvId)
            }
    },
    ONMYWAY(
            DeepLinkFeatureIdentifier.ON_MY_WAY.featureString,
            DeepLinkFeatureIdentifier.ON_MY_WAY2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ONMYWAY

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.OnMyWay()
    },
    OPEN_ATTACHMENT(
            DeepLinkFeatureIdentifier.OPEN_ATTACHMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.OPEN_ATTACHMENT

            // Reads the same three keys as DOCUMENT_DOWNLOAD and TIFF_ATTACHMENT but builds
            // OpenAttachment.
            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val dcsId = params["dcsId"] ?: ""
                val dcsExt = params["dcsExt"] ?: ""
                val org = params["org"] ?: ""

                return WPAPIActivityIdentifier.OpenAttachment(dcsId, dcsExt, org)
            }
    },
    OPEN_URL(
            DeepLinkFeatureIdentifier.OPEN_URL.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.OPEN_URL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    ORGAN_DONOR(
            DeepLinkFeatureIdentifier.ORGAN_DONOR.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.ORGAN_DONOR

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.OrganDonor()
    },
    /**
     * Although the base feature is UNSUPPORTED, this entry lists a string, so findByFeature can
     * return it. The UNSUPPORTED entry itself can never be returned that way.
     */
    ORG_SELECT(
            DeepLinkFeatureIdentifier.ORG_SELECT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.UNSUPPORTED

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Three paperless strings map to the PAPERLESS_STATEMENTS base feature and to
     * PaperlessPreferences.
     */
    PAPERLESS_PREFERENCES(
            DeepLinkFeatureIdentifier.PAPERLESS_BILLING.featureString,
            DeepLinkFeatureIdentifier.PAPERLESS_BILLING2.featureString,
            DeepLinkFeatureIdentifier.PAPERLESS_BILLING3.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PAPERLESS_STATEMENTS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PaperlessPreferences()
    },
    PASSKEY_MANAGEMENT(
        DeepLinkFeatureIdentifier.PASSKEY_MANAGEMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PASSKEY_MANAGEMENT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    /**
     * Six strings, covering visits, visit notes, admissions and admission notes, all resolve here.
     * The next method then picks between notes and the after-visit summary.
     */
    PAST_APPOINTMENT(
            DeepLinkFeatureIdentifier.PAST_APPOINTMENT.featureString,
            DeepLinkFeatureIdentifier.PAST_APPOINTMENT2.featureString,
            DeepLinkFeatureIdentifier.PAST_APPOINTMENT3.featureString,
            DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.featureString,
            DeepLinkFeatureIdentifier.PAST_ADMISSION.featureString,
            DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PAST_APPOINTMENT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()

                // Notes are chosen when the link's feature equals "visitsummary/notes" exactly, or
                // when submode equals "notes". Both checks are case-sensitive, and a null submode
                // compares false. Example: submode=Notes opens AppointmentAVS.
                val showNotes = deepLink.feature == "visitsummary/notes"
                        || params["submode"].equals("notes")

                return if (showNotes)
                    // Both branches read the same "dat" key, defaulting to "". Only the activity
                    // type changes.
                    WPAPIActivityIdentifier.AppointmentNotes(params["dat"] ?: "")
                else
                    WPAPIActivityIdentifier.AppointmentAVS(params["dat"] ?: "")
            }
    },
    PATIENT_ESTIMATES(
            DeepLinkFeatureIdentifier.PATIENT_ESTIMATES.featureString,
            DeepLinkFeatureIdentifier.PATIENT_ESTIMATES2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PATIENT_ESTIMATES

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PatientEstimates()
    },
    PATIENT_ESTIMATES_DETAILS(
            DeepLinkFeatureIdentifier.PATIENT_ESTIMATE_DETAILS.featureString,
            DeepLinkFeatureIdentifier.PATIENT_ESTIMATE_DETAILS_MODE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PATIENT_ESTIMATE_DETAILS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()

                // The estimate identifier comes from "estimate" and becomes "" when absent. Both
                // detail strings share this handling.
                return WPAPIActivityIdentifier.PatientEstimateDetails(params["estimate"] ?: "")
            }
    },
    PATIENT_FACING_INTEROPS(
            DeepLinkFeatureIdentifier.PATIENT_FACING_INTEROPS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PATIENT_FACING_INTEROPS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PatientFacingInterops()
    },
    PAYER_TO_PAYER(
             DeepLinkFeatureIdentifier.PAYER_TO_PAYER.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PAYER_TO_PAYER

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PayerToPayer()
    },
    PERSONAL_INFORMATION(
            DeepLinkFeatureIdentifier.PERSONAL_INFORMATION.featureString
    ) {
            // The base feature is NOTIFICATION_PREFERENCES, the same as the
            // NOTIFICATION_PREFERENCES entry. That entry returns Undefined, while this one returns
            // PersonalInformation.
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.NOTIFICATION_PREFERENCES

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PersonalInformation()
    },
    PHARMACY_SEARCH(
            DeepLinkFeatureIdentifier.PHARMACY_SEARCH.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PHARMACY_SEARCH

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PharmacySearch()
    },
    PREGNANCY_HUB_ENROLL(
            DeepLinkFeatureIdentifier.PREGNANCY_HUB_ENROLL.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PREGNANCY_HUB_ENROLL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PregnancyHubEnroll()
    },
    /**
     * The auto-pay and payment strings for premiums also resolve here. No parameters are read, so
     * all four strings give the same PremiumBilling.
     */
    PREMIUM_BILLING(
            DeepLinkFeatureIdentifier.PREMIUM_BILLING.featureString,
            DeepLinkFeatureIdentifier.PREMIUM_BILLING2.featureString,
            DeepLinkFeatureIdentifier.PREMIUM_BILLING_AUTO_PAY.featureString,
            DeepLinkFeatureIdentifier.PREMIUM_BILLING_PAYMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PREMIUM_BILLING

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PremiumBilling()
    },
    PREPAY(
            DeepLinkFeatureIdentifier.VISIT_PAYMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PREPAY

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // The visit is taken from the "csn" key, and a missing value becomes Prepay("").
                val visitId = params["csn"]

                return WPAPIActivityIdentifier.Prepay(visitId ?: "")
            }
    },
    PRESCRIPTION_MESSAGE(
            DeepLinkFeatureIdentifier.PRESCRIPTION_MESSAGE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PRESCRIPTION_MESSAGE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val medication = params["medication"]
                val flag = params["flag"]

                // The medication defaults to "", while flag is passed on as nullable. A link with
                // only flag=1 gives PharmacyMessage("", "1").
                return WPAPIActivityIdentifier.PharmacyMessage(medication ?: "", flag)
            }
    },
    PREVENTIVE_CARE(
            DeepLinkFeatureIdentifier.PREVENTIVE_CARE.featureString,
            DeepLinkFeatureIdentifier.PREVENTIVE_AND_FOLLOW_UP_CARE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PREVENTIVE_CARE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.PreventiveCare()
    },
    /**
     * Shares the PREVENTIVE_CARE base feature with the entry above. All three identifiers are
     * passed on as nullable, so absent keys arrive as null, not "".
     */
    PREVENTIVE_CARE_DETAILS(
            DeepLinkFeatureIdentifier.PREVENTIVE_AND_FOLLOW_UP_CARE_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PREVENTIVE_CARE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val topicId = params["topicId"]
                val orderId = params["orderId"]
                val eorgid = params["eorgid"]

                return WPAPIActivityIdentifier.PreventiveCareDetails(topicId, orderId, eorgid)
            }
    },
    PROVIDER_ACCESS(
            DeepLinkFeatureIdentifier.PROVIDER_ACCESS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PROVIDER_ACCESS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ProviderAccess()
            }
    },
    PROVIDER_DETAILS(
            DeepLinkFeatureIdentifier.PROVIDER_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PROVIDER_DETAILS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val id = params["id"]?: ""
                // The encrypted flag comes only from isIdEncrypted via toBoolean, with no numeric
                // check as in the appointment entries. So id=abc without the flag gives false. The
                // organization key is written with underscores, h2g_org_id.
                val isIdEncrypted = params["isIdEncrypted"]?.toBoolean() ?: false
                val h2gOrgId = params["h2g_org_id"]?: ""

                return WPAPIActivityIdentifier.ProviderDetails(id, isIdEncrypted, h2gOrgId)
            }
    },
    PROVIDER_FINDER(
        DeepLinkFeatureIdentifier.PROVIDER_FINDER.featureString,
        DeepLinkFeatureIdentifier.PROVIDER_FINDER2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PROVIDER_FINDER

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ProviderFinder()
        }
    },
    PROVIDER_FINDER_RESULTS(
            DeepLinkFeatureIdentifier.PROVIDER_FINDER_RESULTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.PROVIDER_FINDER_RESULTS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val termId = params["termId"]
                val searchString = params["searchString"]

                // Mirrors LOCATION_FINDER_RESULTS: termId and searchString stay nullable.
                return WPAPIActivityIdentifier.ProviderFinderResults(termId, searchString)
            }
    },
    PROXY_CONFIRMATION(
            DeepLinkFeatureIdentifier.PROXY_CONFIRMATION.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.PROXY_CONFIRMATION

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ProxyConfirmation()
        }
    },
    RESEARCH_STUDIES(
            DeepLinkFeatureIdentifier.RESEARCH_STUDIES.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ResearchStudies()
            }
    },
    QUESTIONNAIRES(
            DeepLinkFeatureIdentifier.QUESTIONNAIRES.featureString,
            DeepLinkFeatureIdentifier.QUESTIONNAIRES2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.QUESTIONNAIRES

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Questionnaires()
    },
    REFERRALS(
            DeepLinkFeatureIdentifier.REFERRALS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.Referrals()
            }
    },
    REFILL_PREFERENCES(
        DeepLinkFeatureIdentifier.REFILL_PREFERENCES.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.REFILL_PREFERENCES

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.RefillPreferences()
    },
    REIMBURSEMENT_REQUEST(
        DeepLinkFeatureIdentifier.REIMBURSEMENT_REQUEST.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ReimbursementRequest()
            }
    },
    REPORT_VIEWER(
            DeepLinkFeatureIdentifier.REPORT_VIEWER.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                return WPAPIActivityIdentifier.ReportViewer(params["reportMnemonic"] ?: "")
            }
    },
    SAFETY_PLAN(
            DeepLinkFeatureIdentifier.SAFETY_PLAN.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.SafetyPlan()
            }
    },
    /**
     * Three scheduling strings resolve here. The next method reads a workflow parameter to pick
     * the ticket path.
     */
    SCHEDULING(
            DeepLinkFeatureIdentifier.SCHEDULING.featureString,
            DeepLinkFeatureIdentifier.REQUEST_SCHEDULE.featureString,
            DeepLinkFeatureIdentifier.DIRECT_SCHEDULE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                // Lowercasing with Locale.US keeps the mapping independent of the device language.
                // Under a Turkish default locale, "TICKET" would otherwise lowercase with a
                // dotless i and miss the comparison below.
                val workflow = params["workflow"]?.lowercase(Locale.US)

                // A missing workflow leaves null, and null.equals("ticket") is false, so the plain
                // Scheduling activity is returned.
                if (workflow.equals("ticket")) {
                    // The ticket id comes from "tktId" and defaults to "". This differs from the
                    // "ticketId" key that APPOINTMENT_TICKET_DECLINE reads.
                    return WPAPIActivityIdentifier.AppointmentTicketScheduling(params["tktId"] ?: "")
                }

                return WPAPIActivityIdentifier.Scheduling()
            }
    },
    SCHEDULING_TICKETS(
            DeepLinkFeatureIdentifier.SCHEDULING_TICKETS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.SCHEDULING_TICKETS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.SchedulingTickets()
            }
    },
    SCHEDULING_PREFERENCES(
            DeepLinkFeatureIdentifier.SCHEDULING_PREFERENCES.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.SCHEDULING_PREFERENCES

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.SchedulingPreferences()
            }
    },
    SCREENING(
        DeepLinkFeatureIdentifier.SCREENING.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.SCREENING

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    SHARE_EVERYWHERE(
            DeepLinkFeatureIdentifier.SHARE_EVERYWHERE.featureString,
            DeepLinkFeatureIdentifier.SHARE_EVERYWHERE2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.SHARE_EVERYWHERE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.ShareEverywhere()
    },
    SHARING_HUB(
            DeepLinkFeatureIdentifier.SHARING_HUB.featureString,
            DeepLinkFeatureIdentifier.SHARING_HUB2.featureString,
            DeepLinkFeatureIdentifier.SHARING_HUB_MYCC_DATA_ACCESS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.SharingHub()
            }
    },
    START_VIDEO_VISIT(
            DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString
    ) {
            // Reports the FUTURE_APPOINTMENT base feature, the same as FUTURE_APPOINTMENT_DETAILS,
            // and differs from it only in the activity type.
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.FUTURE_APPOINTMENT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val legacyCsn = params["csn"] ?: ""
                val ecsn = params["ecsn"] ?: legacyCsn
                // Same rule as FUTURE_APPOINTMENT_DETAILS. csn=555 gives ("555", false), and a
                // present ecsn key always gives true.
                val isEcsnEncrypted = params["ecsn"] != null || legacyCsn.toLongOrNull() == null
                return WPAPIActivityIdentifier.StartVideoVisit(ecsn, isEcsnEncrypted)
            }
    },
    SYMPTOM_CHECKER(
            DeepLinkFeatureIdentifier.SYMPTOM_CHECKER.featureString,
            DeepLinkFeatureIdentifier.SYMPTOM_CHECKER_MODE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.SYMPTOMCHECKER

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.SymptomChecker()
    },
    TEST_ERROR_PAGE(
            DeepLinkFeatureIdentifier.TEST_ERROR_PAGE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                    get() = BaseFeatureType.TEST_ERROR_PAGE

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                    WPAPIActivityIdentifier.Undefined()
    },
    TEST_ERROR_OLD_PAGE(
        DeepLinkFeatureIdentifier.TEST_ERROR_OLD_PAGE.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.TEST_ERROR_OLD_PAGE

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    TEST_RESULT_DETAILS(
            DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL.featureString,
            DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TEST_RESULTS_DETAIL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val orderId = params["orderId"] ?: ""
                // An order id is treated as encrypted if the flag reads as true or the id does not
                // parse as a Long. Examples: orderId=987 gives false; orderId=987 with
                // isOrderIdEncrypted=TRUE gives true; a missing orderId gives ("", true).
                val isOrderIdEncrypted = (params["isOrderIdEncrypted"]?.toBoolean() ?: false) || orderId.toLongOrNull() == null
                return WPAPIActivityIdentifier.TestResultDetails(orderId, isOrderIdEncrypted)
            }
    },
    TEST_RESULTS(
            DeepLinkFeatureIdentifier.TEST_RESULTS.featureString,
            DeepLinkFeatureIdentifier.TEST_RESULTS2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TEST_RESULTS_LIST

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.TestResults()
    },
    TIFF_ATTACHMENT(
        DeepLinkFeatureIdentifier.TIFF_ATTACHMENT.featureString
    ) {
        override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TIFF_ATTACHMENT

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val dcsId = params["dcsId"] ?: ""
            val dcsExt = params["dcsExt"] ?: ""
            val org = params["org"] ?: ""
            // Same key handling as DOCUMENT_DOWNLOAD and OPEN_ATTACHMENT; each missing key becomes
            // "".
            return WPAPIActivityIdentifier.TiffAttachment(dcsId, dcsExt, org)
        }
    },
    TODO(
            DeepLinkFeatureIdentifier.TODO.featureString,
            DeepLinkFeatureIdentifier.TODO_OVERDUE.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = when (WPUser.isFeatureAvailable(EpicServicesAvailable2017.TODO)) {
                    true -> BaseFeatureType.TODO
                    else -> BaseFeatureType.HEALTH_REMINDERS_LIST
                }

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val overdue = params["overdue"]?: ""
                if (overdue == "true") {
                    return WPAPIActivityIdentifier.ToDoOverdue()
                } else {
                    return WPAPIActivityIdentifier.ToDo()
                }
            }
    },
    TODO_CHANGE(
            DeepLinkFeatureIdentifier.TODO_CHANGES.featureString,
            DeepLinkFeatureIdentifier.TODO_CHANGES2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = if (WPUser.isFeatureAvailable(EpicServicesAvailable2017.TODO))
                    BaseFeatureType.TODO_CHANGE
                    else BaseFeatureType.HEALTH_REMINDERS_LIST

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ToDoChanges()
            }
    },
    TODO_CHANGE_DETAILS(
            DeepLinkFeatureIdentifier.TODO_CHANGE_DETAILS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TODO_CHANGE_DETAIL

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val params = deepLink.buildParams()
                val changeId = params["changeId"] ?: ""
                val changeDAT = params["changeDAT"] ?: ""

                return WPAPIActivityIdentifier.ToDoChangeDetails(changeId, changeDAT)
            }
    },
    TODO_LINK_TASK(
        DeepLinkFeatureIdentifier.TODO_LINK_TASK.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.TODO_LINK_TASK

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val params = deepLink.buildParams()
            val ltkID = params["ltkID"] ?: ""
            val ltkInstant = params["ltkInstant"] ?: ""
            return WPAPIActivityIdentifier.ToDoLinkTask(ltkID, ltkInstant)
        }
    },
    TODO_MANAGE_REMINDERS(
        DeepLinkFeatureIdentifier.TODO_MANAGE_REMINDERS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.TODO_MANAGE_REMINDERS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ToDoManageReminders()
            }
    },
    TODO_PROGRESS(
        DeepLinkFeatureIdentifier.TODO_PROGRESS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TODO_PROGRESS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.ToDoProgress()
            }
    },
    TOKEN_LOGIN(
            DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString
    ) {
            // Like ORG_SELECT, it reports UNSUPPORTED yet remains findable by its string.
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.UNSUPPORTED

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    TRACK_MY_HEALTH(
        DeepLinkFeatureIdentifier.TRACK_MY_HEALTH.featureString,
            DeepLinkFeatureIdentifier.TRACK_MY_HEALTH2.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TRACK_MY_HEALTH

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                val workflow = deepLink.buildParams()["workflow"]
                // The comparison is exact and case-sensitive. workflow=connection-list yields
                // HealthConnections, while any other value, including a missing one, yields
                // TrackMyHealth.
                val activity = if (workflow == "connection-list") {
                    WPAPIActivityIdentifier.HealthConnections()
                } else {
                    WPAPIActivityIdentifier.TrackMyHealth()
                }

                return activity
            }
    },
    TRENDS_DASHBOARD(
        DeepLinkFeatureIdentifier.TRENDS_DASHBOARD.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.GENERIC_MO_JUMP

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TrendsDashboard()
        }
    },
    TWO_FACTOR_OPT_IN_TOTP(
            DeepLinkFeatureIdentifier.TWO_FACTOR_OPT_IN_TOTP.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.TWO_FACTOR_OPT_IN_TOTP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    UPCOMING_ORDERS(
            DeepLinkFeatureIdentifier.UPCOMING_ORDERS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.UPCOMING_ORDERS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.UpcomingOrders()
    },
    /**
     * Pairs the UPLOAD_ATTACHMENT base feature with Undefined; none of the attachment keys read by
     * OPEN_ATTACHMENT are used here.
     */
    UPLOAD_ATTACHMENT(
            DeepLinkFeatureIdentifier.UPLOAD_ATTACHMENT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.UPLOAD_ATTACHMENT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    VIDEO_VISIT_PARTICIPANTS(
            DeepLinkFeatureIdentifier.VIDEO_VISIT_PARTICIPANTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.GENERIC_MO_JUMP

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.VideoVisitParticipants()
            }
    },
    VIRTUAL_ASSISTANT(
            DeepLinkFeatureIdentifier.VIRTUAL_ASSISTANT.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.VIRTUAL_ASSISTANT

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.Undefined()
    },
    WAITING_LISTS(
            DeepLinkFeatureIdentifier.WAITING_LISTS.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.WAITING_LISTS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
                WPAPIActivityIdentifier.WaitingLists()
    },
    WELCOME_WIZARD(
        DeepLinkFeatureIdentifier.WELCOME_WIZARD.featureString,
        DeepLinkFeatureIdentifier.WELCOME_WIZARD_JUMP.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.WELCOME_WIZARD

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier =
            WPAPIActivityIdentifier.Undefined()
    },
    WOUND_DETAILS(
            DeepLinkFeatureIdentifier.WOUND_DETAILS.featureString
    ) {
            // WOUND_DETAILS, WOUND_IMAGES and WOUND_READINGS all report the WOUNDS base feature.
            // Each reads "ldaId", defaulting to "", and they differ only in the activity type.
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.WOUNDS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.WoundDetails(deepLink.buildParams()["ldaId"] ?: "")
            }
    },
    WOUND_IMAGES(
            DeepLinkFeatureIdentifier.WOUND_IMAGES.featureString
    ) {
            override val baseFeature: BaseFeatureType
                get() = BaseFeatureType.WOUNDS

            override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
                return WPAPIActivityIdentifier.WoundImages(deepLink.buildParams()["ldaId"] ?: "")
            }
    },
    WOUND_READINGS(
            DeepLinkFeatureIdentifier.WOUND_READINGS.featureString
    ) {
        override val baseFeature: BaseFeatureType
            get() = BaseFeatureType.WOUNDS

        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.WoundReadings(deepLink.buildParams()["ldaId"] ?: "")
        }
    };

    /**
     * The string identifier of this activity, the first of its values.
     */
    val featureString: String?
        get() = if (values.isNotEmpty()) values[0] else null

    /**
     * Gets the [WPAPIActivityIdentifier] that corresponds to this [MyChartActivityIdentifier].
     */
    abstract fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier

    /**
     * Returns the [BaseFeatureType] that this [MyChartActivityIdentifier] maps to.
     */
    abstract val baseFeature: BaseFeatureType

    /**
     * Static enum handling methods
     */
    companion object {
        /**
         * Gets the Enum for a webviewId
         */
        @JvmStatic
        fun getEnum(webviewId: String?): MyChartActivityIdentifier? = findByFeature(webviewId)

        /**
         * Finds an Enum by its feature.
         *
         * @param feature The MyChartActivityIdentifier feature matching the enum
         *
         * @return The MyChartActivityIdentifier if an Enum is found
         *         or null, if it's not in the Enum values.
         */
        fun findByFeature(feature: String?): MyChartActivityIdentifier? {
            // Visits entries in declaration order and returns the first match. Moving an entry
            // above another that lists the same string changes which one a link resolves to. The
            // feature, null included, is handed unchanged to TextUtil.equalsText.
            for (myChartActivityIdentifier in entries) {
                // any stops at the first matching string within an entry. Entries with no values,
                // such as UNSUPPORTED, never match.
                if (myChartActivityIdentifier.values.any { TextUtil.equalsText(it, feature) }) {
                    return myChartActivityIdentifier
                }
            }

            // Reached when no listed string matches, so callers of findByFeature and getEnum must
            // handle a null result.
            return null
        }
    }
}
