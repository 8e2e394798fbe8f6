/*
 * Stores the detail values of a launchpad alert as strings keyed by integer InfoKey codes in a
 * WPSparseStringArray. Values come either from parse, which reads key/value pairs sent by the
 * server, or from setValue, for values the app builds itself. Getters then look them up by
 * InfoKey, and the whole map travels across parcels as one object.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPSparseStringArray;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Represents the relevant information for a launchpad alert.
 */
public class WPAlertInfo implements IParcelable
{
    private final WPSparseStringArray infoValues;

    public WPAlertInfo()
    {
        infoValues = new WPSparseStringArray();
    }

    protected WPAlertInfo(Parcel in)
    {
        infoValues = in.readParcelable(WPSparseStringArray.class.getClassLoader());
    }

    public static final Creator<WPAlertInfo> CREATOR = new Creator<WPAlertInfo>()
    {
        @Override
        public WPAlertInfo createFromParcel(Parcel in)
        {
            return new WPAlertInfo(in);
        }

        @Override
        public WPAlertInfo[] newArray(int size)
        {
            return new WPAlertInfo[size];
        }
    };

    /**
     * Gets the provider name of the alert being referenced, if any.
     * @return The provider name, if any.
     */
    public String getProviderName()
    {
        String providerName = getValue(InfoKey.PROVIDER_NAME);
        // An absent or empty value gives an empty string instead of null; anything else goes
        // through StringUtil.normalize.
        return !StringUtil.isNullOrEmpty(providerName) ? StringUtil.normalize(providerName) : "";
    }

    /**
     * Gets the subject of the alert being referenced.
     * @return The subject, if any.
     */
    public String getSubject()
    {
        String subject = getValue(InfoKey.SUBJECT);
        return !StringUtil.isNullOrEmpty(subject) ? StringUtil.normalize(subject) : "";
    }

    /**
     * Looks up the entry under the key's integer code. The result is whatever infoValues holds for
     * that code, or null if infoValues is null.
     */
    public String getValue(InfoKey code)
    {
        String value = null;
        if (infoValues != null)
        {
            value = infoValues.get(code.getCode());
        }
        return value;
    }

    public void setValue(InfoKey code, String value)
    {
        infoValues.put(code.getCode(), value);
    }

    /**
     * Gets whether the object is empty.
     * @return true if the object is empty; false otherwise.
     */
    public boolean isEmpty()
    {
        // True when no entries have been stored, whether by parse or by setValue.
        return infoValues.size() == 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(infoValues, flags);
    }

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        String name;
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next())
        {
            switch (evt)
            {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.currentName(xpp);

                    switch (name.toLowerCase(Locale.US))
                    {
                        // Each entry is expected as a Key element followed by a Value element. For
                        // example,
                        // <KeyValueOfintstring><Key>7</Key><Value>Hello</Value></KeyValueOfintstring>
                        // stores "Hello" under 7, which getSubject reads because SUBJECT has code
                        // 7.
                        case "keyvalueofintstring":
                            int key = -1;
                            String value = "";
                            String keyName;
                            int evt1 = xpp.next();

                            // If the entry's first event is not a start tag, or that tag is not
                            // Key, key stays -1 and the entry is dropped.
                            if (evt1 == XmlPullParser.START_TAG)
                            {
                                keyName = ResponseParser.currentName(xpp).toLowerCase(Locale.US);
                                if (keyName.equals("key"))
                                {
                                    // Key text that is not a number makes Integer.valueOf throw
                                    // NumberFormatException, which ends the parse.
                                    key = Integer.valueOf(xpp.nextText());
                                }

                                // Advance to the next element, which should hold the value.
                                for (evt1 = xpp.next(); evt1 != XmlPullParser.START_TAG && evt1 != XmlPullParser.END_DOCUMENT; evt1 = xpp.next()) {}
                                // Only a start tag named value, in any case, supplies the text.
                                // Any other tag leaves value empty, so the entry is dropped.
                                if (evt1 == XmlPullParser.START_TAG && ResponseParser.currentName(xpp).toLowerCase(Locale.US).equals("value"))
                                {
                                    value = xpp.nextText();
                                }
                            }

                            // Negative keys and blank values are never stored, so the negative
                            // app-side codes can only be filled through setValue.
                            if (key > -1 && !StringUtil.isNullOrWhitespace(value))
                            {
                                infoValues.put(key, value);
                            }
                            break;
                    }
            }
        }
    }

    /**
     * The info key values for the alerts.
     */
    public enum InfoKey
    {
        /**
         * Codes 0 to 18 and 100 to 107 are keys that parse can store from the server response. The
         * map holds raw integers, so each constant's code is what ties a stored entry to that
         * constant.
         */
        UNKNOWN(0),
        KEY(1),
        NAME(2),
        DATETIME_ISO(3),
        PROVIDER_NAME(4),
        DESCRIPTION(5),
        VISIT_TYPE(6),
        SUBJECT(7),
        DEPARTMENT(8),
        DUE_DATETIME_ISO(9),
        OVERRIDE(10),
        QNR_AVAILABLE_DATE_ISO(11),
        IS_DOT_NET(12),
        TELEMEDICINE_CAN_BEGIN(13),
        SMS_ACTIVE(14),
        ALL_EMAIL_ENABLED(15),
        ALL_TEXT_ENABLED(16),
        EMAIL(17),
        PHONE(18),
        NUMBER_OF_DAY(100),
        ACCOUNT(101),
        ACCOUNT_NAME(102),
        GUARANTOR_COUNT(103),
        AMOUNT_DUE(104),
        CREDIT_CARD_LAST_FOUR(105),
        CREDIT_CARD_BRAND(106),
        NUMBER_OF_QNR_DUE_SOON(107),

        /**
         * Negative codes are set by the app, for example in Alert's factory methods, and parse
         * never stores them.
         */
        APP_FORMATTED_DATE(-10),
        APP_WEBONLY_PATIENT_COUNT(-20),
        APP_WEBONLY_PATIENT_NAMES(-21);

        private int code;

        InfoKey(int code)
        {
            this.code = code;
        }

        int getCode(){return this.code;}
    }
}
