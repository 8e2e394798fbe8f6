/*
 * Groups a provider, department and center, each a WPCategory, that can be filled from XML, passed
 * between Android components as a Parcel and written back out as XML. parse routes each Provider,
 * Department or Center child element to its category. writeToParcel and the Parcel constructor
 * move the three categories in one fixed order. toXML emits a Resource element that wraps the
 * three categories, each keyed by its ID.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Resource implements IParcelable
{
    /**
     * Android requires this creator to rebuild Resource objects from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public final static Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>()
    {
        public Resource createFromParcel(Parcel source)
        {
            return new Resource(source);
        }

        public Resource[] newArray(int size)
        {
            return new Resource[size];
        }
    };
    private final WPCategory department;
    private final WPCategory provider;
    private final WPCategory center;

    public Resource()
    {
        super();
        provider = new WPCategory();
        department = new WPCategory();
        center = new WPCategory();
    }

    public Resource(Parcel source)
    {
        // WPCategory's class loader is passed so that readParcelable can find that class when
        // unmarshalling.
        ClassLoader BOOK_LOADER = WPCategory.class.getClassLoader();
        // Reads must follow writeToParcel's order of provider, department, center; swapping any
        // two would put each value into the wrong field.
        provider = source.readParcelable(BOOK_LOADER);
        department = source.readParcelable(BOOK_LOADER);
        center = source.readParcelable(BOOK_LOADER);
    }

    @Override
    public void parse(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        final String PROVIDER = "Provider";
        final String DEPARTMENT = "Department";
        final String CENTER = "Center";

        // Skip the parent's start tag so the loop starts on the element's first child.
        int eventType = parser.next();

        String name;
        while (XmlUtils.isInsideElement(parser, eventType, parent))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = XmlUtils.getLocalName(parser);

                if (name.equals(PROVIDER))
                {
                    provider.parse(parser, PROVIDER);
                }
                else if (name.equals(DEPARTMENT))
                {
                    department.parse(parser, DEPARTMENT);
                }
                else if (name.equals(CENTER))
                {
                    center.parse(parser, CENTER);
                }

            }

            eventType = parser.next();
        }
    }

    public WPCategory getProvider()
    {
        return provider;
    }

    public WPCategory getDepartment()
    {
        return department;
    }

    public WPCategory getCenter()
    {
        return center;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(provider, flags);
        dest.writeParcelable(department, flags);
        dest.writeParcelable(center, flags);
    }

    public void toXML(StringBuilder builder)
    {
        final String RESOURCE = "Resource";

        // Parent open
        builder.append(XmlUtils.openTag(RESOURCE));

        // Tags are written in the same order as the parcel (Provider, Department, Center), each
        // keyed by its ID.
        provider.appendXml("Provider", "ID",builder, false);
        department.appendXml("Department", "ID",builder, false);
        center.appendXml("Center", "ID",builder, false);

        // Parent close
        builder.append(XmlUtils.closingTag(RESOURCE));
    }
}
