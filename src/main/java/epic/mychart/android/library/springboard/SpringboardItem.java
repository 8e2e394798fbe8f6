package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.open.IWPFeature;
import epic.mychart.android.library.open.IWPPatientAccess;

/**
 * The features the library API offers on a host app's springboard. Each is one of the app's
 * features ({@link BaseFeatureType}), opened through the deep link of its feature identifier, at a
 * position on the springboard (-1: not placed).
 */
public enum SpringboardItem {
    TEST_RESULTS_LIST(BaseFeatureType.TEST_RESULTS_LIST, DeepLinkFeatureIdentifier.TEST_RESULTS, 0),
    MESSAGES_LIST(BaseFeatureType.MESSAGES_LIST, DeepLinkFeatureIdentifier.MESSAGES, 1),
    APPOINTMENTS_LIST(BaseFeatureType.APPOINTMENTS_LIST, DeepLinkFeatureIdentifier.APPOINTMENTS, 2),
    SCHEDULE_APPOINTMENT(BaseFeatureType.WEB_SCHEDULE_APPOINTMENT, DeepLinkFeatureIdentifier.SCHEDULING, -1),
    WEB_SCHEDULE_APPOINTMENT(BaseFeatureType.WEB_SCHEDULE_APPOINTMENT, DeepLinkFeatureIdentifier.SCHEDULING, 3),
    MEDICATIONS_LIST(BaseFeatureType.MEDICATIONS_LIST, DeepLinkFeatureIdentifier.MEDICATIONS, 4),
    HEALTH_REMINDERS_LIST(BaseFeatureType.HEALTH_REMINDERS_LIST, DeepLinkFeatureIdentifier.HEALTH_REMINDERS, 5),
    HEALTH_SUMMARY(BaseFeatureType.HEALTH_SUMMARY, DeepLinkFeatureIdentifier.HEALTH_SUMMARY, 6),
    BILLING_ACCOUNTS_LIST(BaseFeatureType.BILLING_ACCOUNTS_LIST, DeepLinkFeatureIdentifier.BILLING, 7),
    QUESTIONNAIRES(BaseFeatureType.QUESTIONNAIRES, DeepLinkFeatureIdentifier.QUESTIONNAIRES, 8),
    INSURANCE(BaseFeatureType.INSURANCE_LEGACY, DeepLinkFeatureIdentifier.INSURANCE_SUMMARY, 9),
    GET_MEDICAL_ADVICE(BaseFeatureType.GET_MEDICAL_ADVICE, DeepLinkFeatureIdentifier.MEDICAL_ADVICE, -1),
    ACCOUNT_SETTINGS(BaseFeatureType.ACCOUNT_SETTINGS, DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS, -1);

    private final BaseFeatureType type;
    private final DeepLinkFeatureIdentifier feature;
    private final int springboardOrder;

    SpringboardItem(BaseFeatureType type, DeepLinkFeatureIdentifier feature, int springboardOrder) {
        this.type = type;
        this.feature = feature;
        this.springboardOrder = springboardOrder;
    }

    /**
     * @return the items by lower-case name, as custom features name their base feature.
     */
    public static Map<String, SpringboardItem> getBaseFeatureMap() {
        Map<String, SpringboardItem> map = new HashMap<>();
        for (SpringboardItem item : values()) {
            map.put(item.name().toLowerCase(Locale.US), item);
        }
        return map;
    }

    public static Set<SpringboardItem> getAllFeatures() {
        return EnumSet.allOf(SpringboardItem.class);
    }

    /**
     * @return the items on the springboard (order 0 and up); declared in springboard order.
     */
    public static Set<SpringboardItem> getSpringboardFeatures() {
        Set<SpringboardItem> items = EnumSet.noneOf(SpringboardItem.class);
        for (SpringboardItem item : values()) {
            if (item.springboardOrder >= 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * @return the items of {@code features} that the server supports and that the patient's access enables: one of
     * the item's security points is among the access's enabled features, or the item has none.
     */
    public static Set<SpringboardItem> getAvailableFeatures(IWPPatientAccess patient, Set<SpringboardItem> features) {
        Set<String> enabled = patient == null || patient.getEnabled() == null ? Collections.emptySet() : patient.getEnabled();
        Set<SpringboardItem> available = EnumSet.noneOf(SpringboardItem.class);
        for (SpringboardItem item : features) {
            Set<String> points = item.getSecurityPointStrings();
            if (item.isServerSupported() && (points.isEmpty() || !Collections.disjoint(points, enabled))) {
                available.add(item);
            }
        }
        return available;
    }

    /**
     * Adds this item's button, with the given title and its badge count (keyed by the item's lower-case name), when
     * the item is available.
     */
    public void addButton(String title, List<IWPFeature> features, Map<String, Integer> badgeCounts, Set<SpringboardItem> available) {
        if (!available.contains(this)) {
            return;
        }
        Integer badge = badgeCounts == null ? null : badgeCounts.get(name().toLowerCase(Locale.US));
        final int badgeNum = badge == null ? 0 : badge;
        features.add(new IWPFeature() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public Drawable getIcon(Context context) {
                return SpringboardItem.this.getIcon(context);
            }

            @Override
            public int getBadgeNum() {
                return badgeNum;
            }

            @Override
            public Intent getIntent(Context context) {
                return makeIntent(context);
            }
        });
    }

    public boolean isServerSupported() {
        return type.isServerSupported();
    }

    public boolean isFeatureAvailable() {
        return type.isServerSupported();
    }

    /**
     * @return true if the selected person holds a security point of the feature.
     */
    public boolean isSecurityAllowed() {
        return type.isSecurityEnabled();
    }

    public Set<String> getSecurityPointStrings() {
        return type.getSecurityPointStrings();
    }

    public String getName(Context context) {
        return type.getName(context);
    }

    public String getTitle(Context context) {
        return getName(context);
    }

    public void setName(String name) {
        type.setName(name);
    }

    public Drawable getIcon(Context context) {
        return type.getIcon(context);
    }

    public int getSpringboardOrder() {
        return springboardOrder;
    }

    public String customizeFeatureString() {
        return type.customizeFeatureString();
    }

    /**
     * @return the intent that opens the feature for the selected person, or null if it can't be opened.
     */
    @Nullable
    public Intent makeIntent(Context context) {
        return FeatureIntentBuilder.buildIntent(context, type, new DeepLink("epichttp://" + feature.getFeatureString()));
    }
}
