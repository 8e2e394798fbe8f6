package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category value from the server (visit type, message subject, card brand, payment method):
 * a WPCategory whose id is read as a number or as a code.
 */
public class Category extends WPCategory {

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category() {
    }

    public Category(Parcel source) {
        super(source);
    }

    public long getId() {
        return getNumericId();
    }

    /** The card brand's code (the category's ID text), as BillingUtils.getCardTypeResId reads it. */
    public String getTypeId() {
        return getIdText();
    }

    public String getPaymentCode() {
        return getIdText();
    }
}
