/*
 * Maps each base feature to a SpringboardItem constant, which supplies its name, icon, security
 * points, order and availability, and gives each constant an alert type string used as its
 * badge-count key. Static helpers copy the full constant set, filter a set down to available or
 * enabled features, and build the list of ordered features sorted by springboard order.
 * getBadgeNum reads a caller-supplied map keyed by alert type. isFeatureEnabled combines
 * availability with a security-point check against the selected person.
 */
package epic.mychart.android.library.open;

import android.content.Context;
import android.graphics.drawable.Drawable;

import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardItem;
import epic.mychart.android.library.general.WPUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum WPBaseFeatureType
{
    TestResultsList(SpringboardItem.TEST_RESULTS_LIST)
    {
        @Override
        public String getAlertType()
        {
            return "NewLabs";
        }
    },
    MessagesList(SpringboardItem.MESSAGES_LIST)
    {
        @Override
        public String getAlertType()
        {
            return "NewMessages";
        }
    },
    AppointmentsList(SpringboardItem.APPOINTMENTS_LIST)
    {
        @Override
        public String getAlertType()
        {
            return "UpcomingAppointments";
        }
    },
    MedicationsList(SpringboardItem.MEDICATIONS_LIST)
    {
        @Override
        public String getAlertType()
        {
            // An empty alert type makes getBadgeNum return 0 without reading the badge map.
            return "";
        }

    },
    HealthRemindersList(SpringboardItem.HEALTH_REMINDERS_LIST) {
        @Override
        public String getAlertType() {
            return "HealthReminders";
        }
    },
    HealthSummary(SpringboardItem.HEALTH_SUMMARY) {
        @Override
        public String getAlertType() {
            return "";
        }
    },
    BillingAccountsList(SpringboardItem.BILLING_ACCOUNTS_LIST)
    {
        @Override
        public String getAlertType()
        {
            return "NewStatements";
        }
    },
    ScheduleAppointment(SpringboardItem.SCHEDULE_APPOINTMENT)
    {
        @Override
        public String getAlertType()
        {
            return "";
        }
    },
    WebScheduleAppointment(SpringboardItem.WEB_SCHEDULE_APPOINTMENT)
    {
        @Override
        public String getAlertType()
        {
            return "";
        }
    },
    GetMedicalAdvice(SpringboardItem.GET_MEDICAL_ADVICE)
    {
        @Override
        public String getAlertType()
        {
            return "";
        }
    },
    /**
     * Device is backed by the account-settings item, so it takes that item's name, icon, order and
     * security points.
     */
    Device(SpringboardItem.ACCOUNT_SETTINGS)
    {
        @Override
        public String getAlertType()
        {
            return "";
        }
    },
    Questionnaires(SpringboardItem.QUESTIONNAIRES)
    {
        @Override
        public String getAlertType()
        {
            return "Questionnaires";
        }
    },
    Insurance(SpringboardItem.INSURANCE)
    {
        @Override
        public String getAlertType()
        {
            return "";
        }
    };

    private final SpringboardItem _type;
    /**
     * Built once when the enum is initialised; getFeatureSet hands out a fresh copy so callers can
     * change their set without touching this one.
     */
    private static final EnumSet<WPBaseFeatureType> ALL_FEATURES = EnumSet.allOf(WPBaseFeatureType.class);

    public static Set<WPBaseFeatureType> getFeatureSet()
    {
        return EnumSet.copyOf(ALL_FEATURES);
    }

    public static Set<WPBaseFeatureType> filterAvailableFeatures(Set<WPBaseFeatureType> allFeatures)
    {
        // Sized from the input; the result is a HashSet, not an EnumSet, so its iteration order is
        // not declaration order. An empty input gives an empty set.
        Set<WPBaseFeatureType> availableFeatures = new HashSet<WPBaseFeatureType>(allFeatures.size());
        for(WPBaseFeatureType feature : allFeatures) {
            if(feature.isFeatureAvailable()) {
                availableFeatures.add(feature);
            }
        }
        return availableFeatures;
    }

    public static Set<WPBaseFeatureType> filterEnabledFeatures(Set<WPBaseFeatureType> allFeatures)
    {
        // isFeatureEnabled already requires availability, so the result is always a subset of what
        // filterAvailableFeatures returns for the same input.
        Set<WPBaseFeatureType> effectedFeatures = new HashSet<WPBaseFeatureType>(allFeatures.size());
        for(WPBaseFeatureType feature : allFeatures) {
            if(feature.isFeatureEnabled()) {
                effectedFeatures.add(feature);
            }
        }
        return effectedFeatures;
    }

    /**
     * @return A list of all WPBaseFeatureTypes that have an order set (>= 0),
     *    sorted by that order
     */
    public static List<WPBaseFeatureType> getAllTypesInOrder()
    {
        List<WPBaseFeatureType> featuresInOrder = new ArrayList<WPBaseFeatureType>();
        Set<Integer> orders = new HashSet<Integer>();

        for(WPBaseFeatureType feature : WPBaseFeatureType.values())
        {
            // if there is an order number
            final int order = feature.getSpringboardOrder();
            // A negative order leaves the feature out of the ordered list.
            if(order >= 0)
            {
                if(orders.contains(order))
                {
                    // Two ordered constants sharing an order, such as two constants backed by one
                    // item, throw AssertionError, an Error rather than an exception, as soon as
                    // the list is built.
                    throw new AssertionError("Duplicated orders found!");
                }
                else
                {
                    orders.add(order);
                    featuresInOrder.add(feature);
                }
            }
        }

        Collections.sort(featuresInOrder, new Comparator<WPBaseFeatureType>()
        {
            @Override
            public int compare(WPBaseFeatureType lhs, WPBaseFeatureType rhs)
            {
                // Ascending by order: orders 2 and 5 give -3, so order 2 comes first. Both values
                // are non-negative here, so the subtraction cannot overflow.
                return lhs.getSpringboardOrder() - rhs.getSpringboardOrder();
            }
        });

        return featuresInOrder;
    }

    @Deprecated
    public static Map<String, WPBaseFeatureType> getAllCustomFeatureMap() {
        // The map is immutable, so any put on it throws UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Deprecated
    public Class<? extends PostLoginMyChartActivity> getActivityClass()
    {
        return null;
    }

    WPBaseFeatureType(SpringboardItem type)
    {
        _type = type;
    }

    /**
     * Returns the security points for this feature type.
     * @return The security point strings associated with this feature.
     */
    public Set<String> getSecurityPointStrings()
    {
        return _type.getSecurityPointStrings();
    }

    public String getName(Context context)
    {
        return _type.getName(context);
    }

    public void setName(String name)
    {
        // SpringboardItem is an enum, so this passes the name to a single shared constant and the
        // change applies wherever that item is used.
        _type.setName(name);
    }

    public Drawable getIcon(Context context)
    {
        return _type.getIcon(context);
    }

    int getSpringboardOrder()
    {
        return _type.getSpringboardOrder();
    }

    public int getBadgeNum(Map<String, Integer> badgeNums)
    {
        String alertType = getAlertType();
        // Example: MessagesList with {"NewMessages"→3} returns 3; an absent key or a key mapped to
        // null gives 0. The map is read only when the alert type is non-empty.
        if (alertType.length() > 0 && badgeNums.containsKey(alertType))
        {
            Integer count = badgeNums.get(alertType);
            return count == null ? 0 : count;
        }
        else
        {
            return 0;
        }
    }

    public boolean isFeatureAvailable()
    {
        return _type.isFeatureAvailable();
    }

    public boolean isFeatureEnabled()
    {
        if(isFeatureAvailable())
        {
            Set<String> features = getSecurityPointStrings();
            // A single point the selected person holds is enough: points {A, B} with only B held
            // give true, {A} with A not held gives false.
            for(String feature : features)
            {
                if(WPUser.checkUserSecurityPoint(feature, WPUser.getSelectedPerson()))
                {
                    return true;
                }
            }
            // A feature with no security points counts as enabled whenever it is available.
            return features.isEmpty();
        }
        return false;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static Set<String> getSecurityPoints(String... securityPoints)
    {
        // Duplicate arguments collapse into one entry.
        HashSet<String> series = new HashSet<String>();
        Collections.addAll(series, securityPoints);
        return series;
    }

    public abstract String getAlertType();

    String customizeFeatureString() {
        return _type.customizeFeatureString();
    }
}
