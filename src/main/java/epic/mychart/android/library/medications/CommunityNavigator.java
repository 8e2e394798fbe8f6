/*
 * Turns a Medication's fields into the strings shown for it: a display name, a name with brand, a
 * brand-and-dosage subtext, a refills-remaining message and a delivery-method label. Every method
 * is static and keeps no state. The name and subtext methods prefer one field and fall back to the
 * next when it is null or whitespace. All but getDisplayName read localized templates through the
 * supplied Context.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Builds the display strings used for medications.
 */
public abstract class CommunityNavigator {

    /**
     * Prefers the product name and falls back to the generic name when the product name is null or
     * whitespace; the fallback is returned even if it is blank too. The medication must be
     * non-null.
     */
    public static String getDisplayName(Medication medication)
    {
        String displayName = medication.getProductName();
        if (StringUtils.isNullOrWhiteSpace(displayName))
        {
            displayName = medication.getName();
        }
        return displayName;
    }
    
    public static String getMedicationName(Medication medication, Context context) {
        String displayName;
        if (!StringUtils.isNullOrWhiteSpace(medication.getProductName())) {
            if (!StringUtils.isNullOrWhiteSpace(medication.getCommonBrandName())) {
                // The two names are merged through the format resource only when both product and
                // brand names are non-blank, product as first argument and brand as second. A
                // blank product name ignores the brand entirely and uses the generic name.
                displayName = context.getString(R.string.wp_medicationrefill_meddisplayname, medication.getProductName(), medication.getCommonBrandName());
            } else {
                displayName = medication.getProductName();
            }
        } else {
            displayName = medication.getName();
        }

        return displayName;
    }

    public static String getMedicationCommonName(Medication medication, Context context) {

        String medicationDescription = "";

        // A null medication or context yields the empty string rather than an exception, and so
        // does a medication with neither brand name nor dosage.
        if (medication != null && context != null) {
            String commonBrandName = medication.getCommonBrandName();
            String dosageInfo = medication.getDosageInfo();
            if (!StringUtils.isNullOrWhiteSpace(commonBrandName)) {
                if (!StringUtils.isNullOrWhiteSpace(dosageInfo)) {
                    // When brand and dosage are both set, for example a brand plus "500 mg", the
                    // two-argument template is formatted with the default locale. Dosage alone is
                    // returned unformatted in the else branch.
                    medicationDescription = String.format(context.getString(R.string.wp_medications_subtext_commonnamewithdosage), commonBrandName, dosageInfo);
                } else {
                    medicationDescription = String.format(context.getString(R.string.wp_medications_subtext_commonname), commonBrandName);
                }
            } else {
                if (!StringUtils.isNullOrWhiteSpace(dosageInfo)) {
                    medicationDescription = dosageInfo;
                }
            }
        }

        return medicationDescription;
    }

    public static String getMedicationRefillText(Medication medication, Context context) {

        String refillsText = "";

        if (medication != null && context != null) {
            String refills = medication.getRefillsRemaining();
            // A missing or blank refill count is shown as no refills remaining, the same message
            // as an explicit 0.
            if (StringUtils.isNullOrWhiteSpace(refills)) {
                refillsText = context.getString(R.string.wp_medicationbody_no_refills_remaining);
            } else if (TextUtils.isDigitsOnly(refills)) {
                try {
                    // A digit string beyond int range, such as "99999999999", makes parseInt
                    // throw, and the catch shows the raw string. Otherwise 0 and 1 get their own
                    // messages, and any other count, such as 3, fills the plural template.
                    int refillsRemaining = Integer.parseInt(refills);
                    if (refillsRemaining == 0) {
                        refillsText = context.getString(R.string.wp_medicationbody_no_refills_remaining);
                    } else if (refillsRemaining == 1) {
                        refillsText = context.getString(R.string.wp_medicationbody_1_refill_remaining);
                    } else {
                        refillsText = context.getString(R.string.wp_medicationbody_n_refills_remaining, refillsRemaining);
                    }
                } catch (NumberFormatException e) {
                    // just in case it's a really big number
                    refillsText = refills;
                }
            } else {
                refillsText = refills;
            }
        }

        return refillsText;
    }
    
    /**
     * Returns the string representation of the given delivery method.
     * 
     * @param context The context of the caller
     * @param deliveryMethode The delivery method
     * @return The string representation of the given delivery method
     */
    public static String getDeliveryMethodName(Context context, DeliveryMethod.DeliveryMethodType deliveryMethode)
    {
        String methodName = "";
        
        // Switching on a null type throws NullPointerException, so callers must pass a value. If
        // no case matches, the empty string is returned.
        switch (deliveryMethode)
        {
            case Pickup:
            {
                methodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodPickUp);
                break;
            }
            case Mail:
            {
                methodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodMailOrder);
                break;
            }
            case Courier:
            {
                methodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodCourier);
                break;
            }
        }
        
        return methodName;
    }
}
