/*
 * Ties each Now context type to the icons, animations, colors and text shown for it. All per-type
 * behavior lives in a private delegate object chosen in the enum constructor. Every public getter
 * on the enum except getStatusBarIconColor forwards to the matching delegate method, so callers
 * never branch on the type. The delegates form a chain: the base returns zero resource IDs and
 * empty strings for most visuals; the inpatient delegate supplies real resources, many picked by
 * the current hour; and the emergency delegate inherits those and replaces mostly text and
 * problem-summary rules. Static helpers map between the constants and the string values of their
 * SerializedName annotations.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Abstraction of a Now context ID
 */
public enum NowContextID {
    /**
     * Default type
     */
    @SerializedName("0")
    None("NONE", new ContextDelegate()),

    /**
     * Inpatient context type
     */
    @SerializedName("1")
    Inpatient("INPATIENT", new InpatientDelegate()),

    /**
     * Emergency context type
     */
    @SerializedName("2")
    Emergency("EMERGENCY", new EmergencyDelegate());

    /**
     * Three buckets of the local clock that the status bar value and the inpatient visuals key on;
     * getTimeOfDay sets the hour ranges.
     */
    private enum TimeOfDay {
        Morning,
        Afternoon,
        Evening
    }

    /**
     * Reads the hour (0–23) from a fresh Calendar in the default time zone on every call, so two
     * calls made around a boundary can disagree. Hours 5–9 give Morning, 10–17 Afternoon, and
     * 18–23 plus 0–4 Evening. For example, 04:30 reads hour 4 and falls to Evening, while 17:59
     * reads hour 17 and stays Afternoon.
     */
    private static TimeOfDay getTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 5 && hour < 10) {
            return TimeOfDay.Morning;
        } else if (hour >= 10 && hour < 18) {
            return TimeOfDay.Afternoon;
        } else {
            // Covers both late evening and the small hours before 5.
            return TimeOfDay.Evening;
        }
    }

    /**
     * Package-visible pass-through so the nested delegate classes can ask for the current bucket;
     * each call reads the clock again.
     */
    static TimeOfDay getCurrentTimeOfDay() {
        return getTimeOfDay();
    }

    /**
     * Looks up a constant by its serialized form, the annotation value such as "1", not by the
     * uniqueIdentifier text. "1" yields Inpatient, while "INPATIENT", null or "" yield null.
     * Matching is exact and case-sensitive.
     */
    @Nullable
    public static NowContextID getValueFromString(@Nullable String input) {
        if (StringUtils.isNullOrEmpty(input)) {
            return null;
        }

        NowContextID[] allIDs = NowContextID.values();

        for (NowContextID nowID : allIDs) {
            // input is non-null here because the empty check above returned first.
            if (input.equals(NowContextID.getStringFromValue(nowID)))
                return nowID;
        }
        return null;
    }

    /**
     * Reads the SerializedName value from the public static field that backs the constant, found
     * through name(). Each of the three constants carries the annotation, so for them the value is
     * "0", "1" or "2".
     */
    @Nullable
    public static String getStringFromValue(@NonNull NowContextID input) {
        SerializedName annotation = null;
        try {
            // A reflection failure is swallowed and leaves annotation null, so the method returns
            // null instead of throwing.
            annotation = NowContextID.class.getField(input.name()).getAnnotation(SerializedName.class);
        } catch (NoSuchFieldException e) {
        }

        if (annotation != null)
            return annotation.value();

        return null;
    }

    /**
     * Each constant owns one delegate instance for the life of the enum; the identifier is only
     * handed back by uniqueIdentifier().
     */
    private NowContextID(@NonNull String uniqueIdentifier, @NonNull ContextDelegate delegate) {
        _delegate = delegate;
        _uniqueIdentifier = uniqueIdentifier;
    }

    private ContextDelegate getDelegate() {
        return _delegate;
    }

    /**
     * The single source of per-type behavior; the getters below forward to it.
     */
    private final ContextDelegate _delegate;
    private final String _uniqueIdentifier;

    public String uniqueIdentifier() {
        return _uniqueIdentifier;
    }

    /**
     * Drawable resource ID; None's delegate answers 0.
     */
    public int getIcon() {
        return getDelegate().getIcon2();
    }

    public int getHeaderIcon() {
        return getDelegate().getHeaderIcon2();
    }

    /**
     * Unlike the other getters this does not consult the delegate, so all three constants give the
     * same answer at the same hour: 8 from 05:00 to 17:59 and 0 from 18:00 to 04:59.
     */
    public int getStatusBarIconColor() {
        switch (getTimeOfDay()) {
            case Morning:
            case Afternoon: {
                return 8;
            }
            case Evening: {
                return 0;
            }
        }
        // Reached only if the switch falls through; each of the three TimeOfDay values returns
        // above.
        throw new RuntimeException(null, null);
    }

    public int getHeaderBackgroundAnimation() {
        return getDelegate().getHeaderBackgroundAnimation2();
    }

    /**
     * Returns a resolved color value, not a resource ID; the base delegate gives 0.
     */
    public int getHeaderBackgroundColor(@NonNull Context context) {
        return getDelegate().getHeaderBackgroundColor2(context);
    }

    @Nullable
    public String getOnboardingVideoKey() {
        return getDelegate().getOnboardingVideoKey2();
    }

    public int getWelcomeHeaderAnimation() {
        return getDelegate().getWelcomeHeaderAnimation2();
    }

    public int getGenericErrorMessage() {
        return getDelegate().getGenericErrorMessage2();
    }

    /**
     * Inpatient and Emergency build this from the encounter's location; None returns an empty
     * string.
     */
    @Nullable
    public CharSequence getWelcomeHeader(@NonNull Context context, @NonNull PatientContext patientContext, @Nullable NowEncounter encounter) {
        return getDelegate().getWelcomeHeader2(context, patientContext, encounter);
    }

    public int getFooterImageLeft() {
        return getDelegate().getFooterImageLeft2();
    }

    public int getFooterImageRight() {
        return getDelegate().getFooterImageRight2();
    }

    @Nullable
    public CharSequence getWelcomeGreeting(@NonNull Context context, @Nullable PatientContext patientContext, @Nullable NowEncounter encounter) {
        return getDelegate().getWelcomeGreeting2(context, patientContext, encounter);
    }

    public int getProblemButtonTitle() {
        return getDelegate().getProblemButtonTitle2();
    }

    /**
     * Returns a string resource ID; each type has its own label set in its delegate's getTabName2.
     */
    public int getTabName(@NonNull MyChartNowFeatureType feature) {
        return getDelegate().getTabName2(feature);
    }

    public int getTabIcon(@NonNull MyChartNowFeatureType feature) {
        return getDelegate().getTabIcon2(feature);
    }

    public int getStartDateIcon() {
        return getDelegate().getStartDateIcon2();
    }

    /**
     * Emergency blanks the start date when it falls on today; Inpatient formats it; None returns
     * empty text.
     */
    @Nullable
    public CharSequence getStartDateString(@NonNull Context context, @Nullable Date startDate) {
        return getDelegate().getStartDateString2(context, startDate);
    }

    @Nullable
    public CharSequence getStartDateLabel(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
        return getDelegate().getStartDateLabel2(context, shouldShowAccessibilityLabel);
    }

    public int getEndDateIcon() {
        return getDelegate().getEndDateIcon2();
    }

    /**
     * Inpatient and Emergency blank end dates that fall before the start of today.
     */
    @Nullable
    public CharSequence getEndDateString(@NonNull Context context, @Nullable Date endDate) {
        return getDelegate().getEndDateString2(context, endDate);
    }

    @Nullable
    public CharSequence getEndDateLabel(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
        return getDelegate().getEndDateLabel2(context, shouldShowAccessibilityLabel);
    }

    @Nullable
    public CharSequence getActivityHeader(@NonNull Context context, @Nullable PatientContext patientContext) {
        return getDelegate().getActivityHeader2(context, patientContext);
    }

    @Nullable
    public CharSequence getOtherActivityListTitle(@NonNull Context context) {
        return getDelegate().getOtherActivityListTitle2(context);
    }

    public int getItemFeedLocationIcon() {
        return getDelegate().getItemFeedLocationIcon2();
    }

    @Nullable
    public Drawable getItemFeedHeaderBackgroundImage(@NonNull Context context) {
        return getDelegate().getItemFeedHeaderBackgroundImage2(context);
    }

    public int getItemFeedStartBackgroundImage() {
        return getDelegate().getItemFeedStartBackgroundImage2();
    }

    public int getItemFeedEndBackgroundImage() {
        return getDelegate().getItemFeedEndBackgroundImage2();
    }

    public int getItemFeedHeaderTextColor(@NonNull Context context) {
        return getDelegate().getItemFeedHeaderTextColor2(context);
    }

    @Nullable
    public CharSequence getShortDescription(@NonNull Context context, @Nullable PatientContext patientContext) {
        return getDelegate().getShortDescription2(context, patientContext);
    }

    /**
     * The default and inpatient rules read the first entry when no problem is principal, so the
     * list must not be empty for them.
     */
    @Nullable
    public String getPrimaryProblemText(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull PatientContext patientContext) {
        return getDelegate().getPrimaryProblemText2(problems, context, patientContext);
    }

    @Nullable
    public String getSecondaryProblemText(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull Resources resources) {
        return getDelegate().getSecondaryProblemText2(problems, context, resources);
    }

    @Nullable
    public String getProblemButtonAccessibilityHint(@NonNull Context context, @NonNull PatientContext patientContext) {
        return getDelegate().getProblemButtonAccessibilityHint2(context, patientContext);
    }

    /**
     * Default and Inpatient answer true for any count; Emergency only above three.
     */
    public boolean shouldShowProblemsLearnMoreButtonInHeader(int problemsCount) {
        return getDelegate().shouldShowProblemsLearnMoreButtonInHeader2(problemsCount);
    }

    @Nullable
    public String getEncounterCloseButtonDescription(@NonNull Context context, @Nullable PatientContext patientContext) {
        return getDelegate().getEncounterCloseButtonDescription2(context, patientContext);
    }

    public String getVisitEndedTitleText(@NonNull Context context) {
        return getDelegate().getVisitEndedTitleText2(context);
    }

    public String getVisitEndedDetailsText(@NonNull Context context) {
        return getDelegate().getVisitEndedDetailsText2(context);
    }

    /**
     * Default behavior, used as is by None and at the root of the delegate chain: zero resource
     * IDs, empty strings and a null drawable for the visuals, plus real strings for tab labels,
     * tab icons, the problem button and its hint, close-button descriptions and visit-ended text.
     * Subclasses override only what differs, so a method left alone here is shared by every type
     * below it.
     */
    private static class ContextDelegate {

        public int getIcon2() {
            return 0;
        }

        public int getHeaderIcon2() {
            return 0;
        }

        public int getHeaderBackgroundAnimation2() {
            return 0;
        }

        public int getHeaderBackgroundColor2(@NonNull Context context) {
            return 0;
        }

        /**
         * Key shared by None and Inpatient; Emergency overrides it with its own key.
         */
        @Nullable
        protected String getOnboardingVideoKey2() {
            return "OnboardingVideoBedsideMobile";
        }

        /**
         * String resource ID for the problem button, shared by None and Inpatient.
         */
        public int getProblemButtonTitle2() {
            return R.string.wp_now_problem_button_label;
        }

        public int getWelcomeHeaderAnimation2() {
            return 0;
        }

        public int getGenericErrorMessage2() {
            return 0;
        }

        @Nullable
        public CharSequence getWelcomeHeader2(@NonNull Context context, @NonNull PatientContext patientContext, @Nullable NowEncounter encounter) {
            return "";
        }

        public int getFooterImageLeft2() {
            return 0;
        }

        public int getFooterImageRight2() {
            return 0;
        }

        @Nullable
        public CharSequence getWelcomeGreeting2(@NonNull Context context, @Nullable PatientContext patientContext, @Nullable NowEncounter encounter) {
            return "";
        }

        /**
         * Switch on the feature enum; any feature other than the four named ones, such as
         * Education, takes the default label.
         */
        public int getTabName2(@NonNull MyChartNowFeatureType feature) {
            switch (feature) {
                case Problems:
                    return R.string.wp_now_tab_label_problems_list_no_context;
                case Results:
                    return R.string.wp_now_tab_label_test_results_no_context;
                case Medications:
                    return R.string.wp_now_tab_label_medications_no_context;
                case CareTeam:
                    return R.string.wp_now_tab_label_care_team_no_context;
                default:
                    return R.string.wp_now_tab_label_default_no_context;
            }
        }

        /**
         * Unlike the tab names, Education has its own icon here; any other unlisted feature yields
         * 0, meaning no icon resource.
         */
        public int getTabIcon2(@NonNull MyChartNowFeatureType feature) {
            switch (feature) {
                case Problems:
                    return R.drawable.wp_now_tab_icon_problems;
                case Results:
                    return R.drawable.wp_now_tab_icon_testresults;
                case Medications:
                    return R.drawable.wp_now_tab_icon_medications;
                case CareTeam:
                    return R.drawable.wp_now_tab_icon_careteam;
                case Education:
                    return R.drawable.wp_now_tab_icon_education;
                default:
                    return 0;
            }
        }

        public int getStartDateIcon2() {
            return 0;
        }

        @Nullable
        public CharSequence getStartDateString2(@NonNull Context context, @Nullable Date date) {
            return "";
        }

        @Nullable
        public CharSequence getStartDateLabel2(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
            return "";
        }

        public int getEndDateIcon2() {
            return 0;
        }

        @Nullable
        public CharSequence getEndDateString2(@NonNull Context context, @Nullable Date date) {
            return "";
        }

        @Nullable
        public CharSequence getEndDateLabel2(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
            return "";
        }

        @Nullable
        public CharSequence getActivityHeader2(@NonNull Context context, @Nullable PatientContext patientContext) {
            return "";
        }

        @Nullable
        public CharSequence getOtherActivityListTitle2(@NonNull Context context) {
            return "";
        }

        public int getItemFeedLocationIcon2() {
            return 0;
        }

        @Nullable
        public Drawable getItemFeedHeaderBackgroundImage2(@NonNull Context context) {
            return null;
        }

        public int getItemFeedStartBackgroundImage2() {
            return 0;
        }

        public int getItemFeedEndBackgroundImage2() {
            return 0;
        }

        public int getItemFeedHeaderTextColor2(@NonNull Context context) {
            return 0;
        }

        @Nullable
        public CharSequence getShortDescription2(@NonNull Context context, @Nullable PatientContext patientContext) {
            return "";
        }

        /**
         * Uses the proxy wording only when the viewer is a proxy and the patient has a non-empty
         * nickname; a proxy with no nickname, or a null patient, gets the plain hint.
         */
        @Nullable
        public String getProblemButtonAccessibilityHint2(@NonNull Context context, @NonNull PatientContext patientContext) {
            IPEPerson person = patientContext.getPatient();
            String nickname = person != null ? person.getNickname() : null;
            boolean isProxy = patientContext.isPatientProxy();
            if (isProxy && !StringUtils.isNullOrEmpty(nickname)) {
                return context.getString(R.string.wp_now_problem_button_acc_hint_proxy, nickname);
            } else {
                return context.getString(R.string.wp_now_problem_button_acc_hint);
            }
        }

        /**
         * The three description helpers are the hooks getEncounterCloseButtonDescription2 calls.
         * Emergency overrides all three, so the branch choice stays in one place while the wording
         * changes per type.
         */
        protected String getHomeDescription(@NonNull Context context, @NonNull String context_desc) {
            return context.getString(R.string.wp_now_home_desc, context_desc);
        }

        protected String getProxyHomeDescription(@NonNull Context context, @NonNull String contextDesc, @NonNull String nickname) {
            // The nickname comes first in the format arguments, then the description.
            return context.getString(R.string.wp_now_home_desc_proxy, nickname, contextDesc);
        }

        protected String getProxyHomeDescriptionNoName(@NonNull Context context, @NonNull String contextDesc) {
            return context.getString(R.string.wp_now_home_desc_proxy_no_name, contextDesc);
        }

        /**
         * Counts the problems beyond the first as a plural string. With 3 problems the quantity
         * and the inserted number are both 2; with 0 or 1 problems the result stays the empty
         * string. A null context returns the empty string before resources is touched.
         */
        @Nullable
        public String getSecondaryProblemText2(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull Resources resources) {
            String secondaryText = "";
            if (context == null) {
                return secondaryText;
            }

            if (problems.size() > 1) {
                // The count is passed twice: once as the plural quantity that picks the
                // grammatical form and once as text for the format argument.
                secondaryText = resources.getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, problems.size() - 1, Integer.toString(problems.size() - 1));
            }

            return secondaryText;
        }

        /**
         * Names the principal problem if one is flagged, else the first in the list. When the
         * viewer is a proxy with a non-empty nickname, the proxy label is used with the nickname
         * first, and it is the same resource whether or not a principal was found. With no
         * principal the method reads problems.get(0), so callers must pass at least one problem.
         */
        @Nullable
        public String getPrimaryProblemText2(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull PatientContext patientContext) {
            IPEPerson person = patientContext.getPatient();
            String nickname = person != null ? person.getNickname() : null;
            boolean isProxy = patientContext.isPatientProxy();
            // Folds proxy status and nickname presence into one flag, so the branches below check
            // only isProxy.
            isProxy = isProxy && !StringUtils.isNullOrEmpty(nickname);
            String primaryProblem = null;
            if (context == null) {
                return "";
            }
            // The first principal in list order wins; later principal entries are ignored.
            for (EncounterReason problem : problems) {
                if (problem.isPrincipal()) {
                    primaryProblem = problem.getName();
                    break;
                }
            }

            if (primaryProblem != null) {
                return isProxy ? StringUtils.getFormattedString(context, R.string.wp_now_problem_label_one_problem_name_proxy, nickname, primaryProblem) : StringUtils.getFormattedString(context, R.string.wp_now_problem_label_one_problem_name, primaryProblem);
            } else {
                return isProxy ? StringUtils.getFormattedString(context, R.string.wp_now_problem_label_one_problem_name_proxy, nickname, problems.get(0).getName()) : StringUtils.getFormattedString(context, R.string.wp_now_problem_label_one_problem_nonprincipal_name, problems.get(0).getName());
            }

        }

        /**
         * Default: show the learn-more button for any count, including 0.
         */
        public boolean shouldShowProblemsLearnMoreButtonInHeader2(int problemsCount) {
            return true;
        }

        /**
         * Builds the close button's description around the organization's brand name. Proxy
         * viewers get the nickname form, or the no-name form when the nickname is null or empty;
         * other viewers get the home form. With a null patient context the home string is read
         * without format arguments.
         */
        @NonNull
        public String getEncounterCloseButtonDescription2(@NonNull Context context, @Nullable PatientContext patientContext) {
            if (patientContext != null) {
                // Stays empty when the organization is null, so the formatted text still builds.
                String providerLabel = "";
                IPEOrganization org = patientContext.getOrganization();
                if (org != null) {
                    providerLabel = org.getMyChartBrandName();
                }

                if (patientContext.isPatientProxy()) {
                    String proxyName = "";
                    if (patientContext.getPatient() != null) {
                        proxyName = patientContext.getPatient().getNickname();
                    }
                    // Routed through the overridable helpers, which is how Emergency swaps the
                    // wording without redefining this method.
                    return StringUtils.isNullOrEmpty(proxyName) ? getProxyHomeDescriptionNoName(context, providerLabel) : getProxyHomeDescription(context, providerLabel, proxyName);
                }

                return getHomeDescription(context, providerLabel);
            } else {
                return context.getString(R.string.wp_now_home_desc);
            }
        }

        /**
         * Visit-ended title and details use these base resources for None and Inpatient; Emergency
         * overrides both.
         */
        public String getVisitEndedTitleText2(@NonNull Context context) {
            return context.getString(R.string.wp_now_visit_ended_title);
        }

        public String getVisitEndedDetailsText2(@NonNull Context context) {
            return context.getString(R.string.wp_now_visit_ended_text);
        }
    }

    /**
     * Inpatient visuals: real icons and footers, time-of-day animations, colors and backgrounds,
     * and inpatient wording. Emergency extends this class, so every method here that Emergency
     * does not override also serves emergency encounters.
     */
    private static class InpatientDelegate extends ContextDelegate {
        @Override
        public int getIcon2() {
            return R.drawable.wp_now_context_inpatient;
        }

        @Override
        public int getHeaderIcon2() {
            return R.drawable.wp_now_icon;
        }

        /**
         * Picks a raw animation resource for the current bucket; default covers Evening.
         */
        @Override
        public int getHeaderBackgroundAnimation2() {
            switch (getCurrentTimeOfDay()) {
                case Morning: {
                    return R.raw.inpatient_header_animation_morning;
                }
                case Afternoon: {
                    return R.raw.inpatient_header_animation_afternoon;
                }
                default: {
                    return R.raw.inpatient_header_animation_evening;
                }
            }
        }

        /**
         * Resolves the light header color for the current bucket through Resources.getColor.
         * Afternoon shares its case with default, so any unmatched bucket gets the afternoon
         * color. Returns 0 when the context or its resources are null.
         */
        @Override
        public int getHeaderBackgroundColor2(@NonNull Context context) {
            if (context != null && context.getResources() != null) {
                switch (getCurrentTimeOfDay()) {
                    case Morning: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_background_morning_light);
                    }
                    case Evening: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_background_evening_light);
                    }
                    default:
                    case Afternoon: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_background_afternoon_light);
                    }
                }
            }
            return 0;
        }

        @Override
        public int getWelcomeHeaderAnimation2() {
            return R.raw.inpatient_welcome_header_reveal_animation;
        }

        @Override
        public int getGenericErrorMessage2() {
            return R.string.wp_now_context_inpatient_generic_error;
        }

        @Nullable
        @Override
        public CharSequence getWelcomeHeader2(@NonNull Context context, @NonNull PatientContext patientContext, @Nullable NowEncounter encounter) {
            if (context == null) {
                return "";
            }
            String location = encounter != null ? encounter.getLocationName() : null;
            if (patientContext.isPatientProxy()) {
                return location;
            } else {
                String welcomeHeader;
                if (StringUtils.isNullOrEmpty(location)) {
                    welcomeHeader = context.getString(R.string.wp_now_welcome_header_no_location);
                } else {
                    welcomeHeader = context.getString(R.string.wp_now_welcome_header, location);
                }
                return welcomeHeader;
            }
        }

        @Override
        public int getFooterImageLeft2() {
            return R.drawable.wp_now_context_inpatient_footer_left;
        }

        @Override
        public int getFooterImageRight2() {
            return R.drawable.wp_now_context_inpatient_footer_right;
        }

        /**
         * isProxy starts true so that a null patient context takes the generic greeting. The
         * personal greeting needs a non-proxy viewer with a non-empty nickname; for example, a
         * proxy whose patient has a nickname still gets the no-patient greeting.
         */
        @Override
        public CharSequence getWelcomeGreeting2(@NonNull Context context, @Nullable PatientContext patientContext, @Nullable NowEncounter encounter) {
            String patientNickName = "";
            boolean isProxy = true;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    patientNickName = patientContext.getPatient().getNickname();
                }
                isProxy = patientContext.isPatientProxy();
            }
            if (StringUtils.isNullOrEmpty(patientNickName) || isProxy) {
                return context.getString(R.string.wp_now_welcome_greeting_no_patient);
            } else {
                return context.getString(R.string.wp_now_welcome_greeting, patientNickName);
            }
        }

        /**
         * Inpatient variants of every tab label; Emergency keeps only the problems one.
         */
        @Override
        public int getTabName2(@NonNull MyChartNowFeatureType feature) {
            switch (feature) {
                case Problems:
                    return R.string.wp_now_tab_label_problems_list_inpatient;
                case Results:
                    return R.string.wp_now_tab_label_test_results_inpatient;
                case Medications:
                    return R.string.wp_now_tab_label_medications_inpatient;
                case CareTeam:
                    return R.string.wp_now_tab_label_care_team_inpatient;
                default:
                    return R.string.wp_now_tab_label_default_inpatient;
            }
        }

        /**
         * The same context icon for every feature, replacing the per-feature icons of the base.
         */
        @Override
        public int getTabIcon2(@NonNull MyChartNowFeatureType feature) {
            return R.drawable.wp_now_context_inpatient;
        }

        @Override
        public int getStartDateIcon2() {
            return R.drawable.wp_now_icon_inpatient_start;
        }

        @Nullable
        @Override
        public CharSequence getStartDateString2(@NonNull Context context, @Nullable Date date) {
            if (date == null) {
                return "";
            }
            return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }

        @Nullable
        @Override
        public CharSequence getStartDateLabel2(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
            return context.getString(R.string.wp_now_admitted);
        }

        @Override
        public int getEndDateIcon2() {
            return R.drawable.wp_now_icon_inpatient_end;
        }

        /**
         * Hides estimated discharge dates that fall before the start of today. The time fields are
         * cleared to 00:00:00.000 local time, so the test compares against today's midnight, not
         * the current moment. An end date of yesterday at 23:00 gives empty text, while today at
         * 08:00 is still shown after 08:00 has passed.
         */
        @Override
        public CharSequence getEndDateString2(@NonNull Context context, @Nullable Date endDate) {
            if (endDate == null) {
                return "";
            }
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            Date nowCal = now.getTime();
            // An end date exactly at today's midnight is not before the cutoff, so it is still
            // shown.
            if (nowCal.after(endDate)) {
                return "";
            }

            return DateUtil.formatDate(endDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }

        @Nullable
        @Override
        public CharSequence getEndDateLabel2(@NonNull Context context, boolean shouldShowAccessibilityLabel) {
            // Picks the accessibility wording when asked, else the visible label.
            return shouldShowAccessibilityLabel ? context.getString(R.string.wp_now_est_discharge_acc_label) : context.getString(R.string.wp_now_est_discharge);
        }

        @Nullable
        @Override
        public CharSequence getActivityHeader2(@NonNull Context context, @Nullable PatientContext patientContext) {
            String welcomeHeader;

            if (context == null) {
                return "";
            }

            if (patientContext == null || !patientContext.isPatientProxy()) {
                return context.getString(R.string.wp_now_inpatient_activities_header);
            }

            String patientNickName = "";
            if (patientContext.getPatient() != null) {
                patientNickName = patientContext.getPatient().getNickname();
            }

            if (StringUtils.isNullOrEmpty(patientNickName)) {
                welcomeHeader = context.getString(R.string.wp_now_inpatient_activities_header_proxy_no_name);
            } else {
                welcomeHeader = context.getString(R.string.wp_now_inpatient_activities_header_proxy, patientNickName);
            }

            return welcomeHeader;
        }

        @Nullable
        @Override
        public CharSequence getOtherActivityListTitle2(@NonNull Context context) {
            if (context == null) {
                return "";
            }
            return context.getString(R.string.wp_now_inpatient_other_activities_header);
        }

        @Override
        public int getItemFeedLocationIcon2() {
            return R.drawable.wp_now_icon_inpatient_location;
        }

        @Nullable
        @Override
        public Drawable getItemFeedHeaderBackgroundImage2(@NonNull Context context) {
            if (context == null) {
                return null;
            }

            Drawable ret = context.getDrawable(R.drawable.wp_now_context_inpatient_item_feed_header_background);
            if (ret == null) {
                return null;
            }

            // Holds a color resource ID; it is turned into a color value only at the
            // setColorFilter call.
            int color;
            switch (getCurrentTimeOfDay()) {
                case Morning: {
                    color = R.color.wp_inpatient_header_background_morning_dark;
                    break;
                }
                case Evening: {
                    color = R.color.wp_inpatient_header_background_evening_dark;
                    break;
                }
                default:
                case Afternoon: {
                    color = R.color.wp_inpatient_header_background_afternoon_dark;
                    break;
                }
            }

            ret.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            return ret;
        }

        /**
         * The start and end feed backgrounds follow the same bucket mapping as the header
         * animation, with Evening under default.
         */
        @Override
        public int getItemFeedStartBackgroundImage2() {
            switch (getCurrentTimeOfDay()) {
                case Morning: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_start_morning;
                }
                case Afternoon: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_start_afternoon;
                }
                default: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_start_evening;
                }
            }
        }

        @Override
        public int getItemFeedEndBackgroundImage2() {
            switch (getCurrentTimeOfDay()) {
                case Morning: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_end_morning;
                }
                case Afternoon: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_end_afternoon;
                }
                default: {
                    return R.drawable.wp_now_context_inpatient_item_feed_header_background_end_evening;
                }
            }
        }

        /**
         * Same shape as getHeaderBackgroundColor2 but for text: afternoon is the fallback, and 0
         * is returned when resources are unavailable.
         */
        @Override
        public int getItemFeedHeaderTextColor2(@NonNull Context context) {
            if (context != null && context.getResources() != null) {
                switch (getCurrentTimeOfDay()) {
                    case Morning: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_text_morning);
                    }
                    case Evening: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_text_evening);
                    }
                    default:
                    case Afternoon: {
                        return context.getResources().getColor(R.color.wp_inpatient_header_text_afternoon);
                    }
                }
            }
            return 0;
        }

        @Nullable
        @Override
        public CharSequence getShortDescription2(@NonNull Context context, @Nullable PatientContext patientContext) {
            if (context == null) {
                return "";
            }

            if (patientContext == null || !patientContext.isPatientProxy()) {
                return context.getString(R.string.wp_now_encounter_short_description_inpatient);
            } else {
                String patientNickName = "";
                if (patientContext.getPatient() != null) {
                    patientNickName = patientContext.getPatient().getNickname();
                }

                if (StringUtils.isNullOrEmpty(patientNickName)) {
                    return context.getString(R.string.wp_now_encounter_short_description_inpatient_proxy_no_name);
                } else {
                    return StringUtils.getFormattedString(context, R.string.wp_now_encounter_short_description_inpatient_proxy, patientNickName);
                }
            }
        }
    }

    /**
     * Emergency inherits all inpatient visuals and end-date handling. It replaces the onboarding
     * key, problem texts and rules, tab labels, headers, descriptions and visit-ended text. It
     * also overrides the three home-description hooks, so the inherited
     * getEncounterCloseButtonDescription2 produces emergency wording.
     */
    private static class EmergencyDelegate extends InpatientDelegate {
        @Nullable
        @Override
        public String getOnboardingVideoKey2() {
            return "OnboardingVideoEDBedsideMobile";
        }

        /**
         * Emergency button label in place of the base one shared by None and Inpatient.
         */
        @Override
        public int getProblemButtonTitle2() {
            return R.string.wp_now_ed_problem_button_label;
        }

        /**
         * Mirrors the inpatient activity header with emergency resources, including the same proxy
         * and no-name branches.
         */
        @Nullable
        @Override
        public CharSequence getActivityHeader2(@NonNull Context context, @Nullable PatientContext patientContext) {
            if (context == null) {
                return "";
            }

            String welcomeHeader;

            if (patientContext == null || !patientContext.isPatientProxy()) {
                return context.getString(R.string.wp_now_emergency_activities_header);
            }

            String patientNickName = "";
            if (patientContext.getPatient() != null) {
                patientNickName = patientContext.getPatient().getNickname();
            }

            if (StringUtils.isNullOrEmpty(patientNickName)) {
                welcomeHeader = context.getString(R.string.wp_now_emergency_activities_header_proxy_no_name);
            } else {
                welcomeHeader = context.getString(R.string.wp_now_emergency_activities_header_proxy, patientNickName);
            }

            return welcomeHeader;
        }

        @Nullable
        @Override
        public CharSequence getStartDateString2(@NonNull Context context, @Nullable Date date) {
            if (date != null && new SimpleDateFormat("yyyyMMdd", Locale.US).format(date)
                    .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))) {
                return "";
            } else {
                return super.getStartDateString2(context, date);
            }
        }

        /**
         * Emergency variants of the hooks used by the inherited
         * getEncounterCloseButtonDescription2; the argument order matches the base versions.
         */
        @Override
        protected String getHomeDescription(@NonNull Context context, @NonNull String context_desc) {
            return context.getString(R.string.wp_now_home_desc_emergency, context_desc);
        }

        @Override
        protected String getProxyHomeDescription(@NonNull Context context, @NonNull String contextDesc, @NonNull String nickname) {
            return context.getString(R.string.wp_now_home_desc_proxy_emergency, nickname, contextDesc);
        }

        @Override
        protected String getProxyHomeDescriptionNoName(@NonNull Context context, @NonNull String contextDesc) {
            return context.getString(R.string.wp_now_home_desc_proxy_no_name_emergency, contextDesc);
        }

        @Nullable
        @Override
        public String getSecondaryProblemText2(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull Resources resources) {
            String secondaryText = "";
            if (context == null) {
                return secondaryText;
            }

            if (problems.size() > 3) {
                secondaryText = resources.getQuantityString(R.plurals.wp_now_ed_many_problem_label, problems.size() - 1, Integer.toString(problems.size() - 1));
            }
            return secondaryText;
        }

        @Nullable
        @Override
        public String getPrimaryProblemText2(@NonNull ArrayList<EncounterReason> problems, @NonNull Context context, @NonNull PatientContext patientContext) {
            IPEPerson person = patientContext.getPatient();
            String nickname = person != null ? person.getNickname() : null;
            boolean isProxy = patientContext.isPatientProxy();
            isProxy = isProxy && !StringUtils.isNullOrEmpty(nickname);
            if (context == null) {
                return "";
            }
            // Every case returns, so no statement follows the switch.
            switch (problems.size()) {
                case 0: {
                    return "";
                }
                case 1:
                case 4:
                default: {
                    return isProxy ? StringUtils.getFormattedString(context, R.string.wp_now_ed_one_problem_label_proxy, nickname, problems.get(0).getName()) : StringUtils.getFormattedString(context, R.string.wp_now_ed_one_problem_label, problems.get(0).getName());
                }
                case 2: {
                    return isProxy ? StringUtils.getFormattedString(context, R.string.wp_now_ed_two_problem_label_proxy, nickname, problems.get(0).getName(), problems.get(1).getName()) : StringUtils.getFormattedString(context, R.string.wp_now_ed_two_problem_label, problems.get(0).getName(), problems.get(1).getName());
                }
                case 3: {
                    return isProxy ? StringUtils.getFormattedString(context, R.string.wp_now_ed_three_problem_label_proxy, nickname, problems.get(0).getName(), problems.get(1).getName(), problems.get(2).getName()) : StringUtils.getFormattedString(context, R.string.wp_now_ed_three_problem_label, problems.get(0).getName(), problems.get(1).getName(), problems.get(2).getName());
                }
            }
        }

        @Override
        public boolean shouldShowProblemsLearnMoreButtonInHeader2(int problemsCount) {
            // Pairs with the primary and secondary text: up to three problems are all named in the
            // header, so the button appears only from four on.
            return problemsCount > 3;
        }

        @Override
        public int getTabName2(@NonNull MyChartNowFeatureType feature) {
            // Only the problems tab keeps the inpatient label; the others use generic labels.
            switch (feature) {
                case Problems:
                    return R.string.wp_now_tab_label_problems_list_inpatient;
                case Results:
                    return R.string.wp_now_tab_label_test_results_generic;
                case Medications:
                    return R.string.wp_now_tab_label_medications_generic;
                case CareTeam:
                    return R.string.wp_now_tab_label_care_team_generic;
                default:
                    return R.string.wp_now_tab_label_default_generic;
            }
        }

        @Override
        public String getProblemButtonAccessibilityHint2(@NonNull Context context, @NonNull PatientContext patientContext) {
            return context.getString(R.string.wp_now_ed_problem_button_acc_hint);
        }

        /**
         * Emergency's own generic error message, replacing the inpatient one.
         */
        @Override
        public int getGenericErrorMessage2() {
            return R.string.wp_now_context_emergency_generic_error;
        }

        @Nullable
        @Override
        public CharSequence getShortDescription2(@NonNull Context context, @Nullable PatientContext patientContext) {
            if (context == null) {
                return "";
            }

            if (patientContext == null || !patientContext.isPatientProxy()) {
                return context.getString(R.string.wp_now_encounter_short_description_emergency);
            } else {
                String patientNickName = "";
                if (patientContext.getPatient() != null) {
                    patientNickName = patientContext.getPatient().getNickname();
                }

                if (StringUtils.isNullOrEmpty(patientNickName)) {
                    return context.getString(R.string.wp_now_encounter_short_description_emergency_proxy_no_name);
                } else {
                    return StringUtils.getFormattedString(context, R.string.wp_now_encounter_short_description_emergency_proxy, patientNickName);
                }
            }
        }

        @Nullable
        @Override
        public CharSequence getOtherActivityListTitle2(@NonNull Context context) {
            if (context == null) {
                return "";
            }
            return context.getString(R.string.wp_now_emergency_other_activities_header);
        }

        /**
         * Both visit-ended texts use emergency resources in place of the base ones.
         */
        @Override
        public String getVisitEndedTitleText2(@NonNull Context context) {
            return context.getString(R.string.wp_now_visit_ended_title_emergency);
        }

        @Override
        public String getVisitEndedDetailsText2(@NonNull Context context) {
            return context.getString(R.string.wp_now_visit_ended_text_emergency);
        }
    }
}
