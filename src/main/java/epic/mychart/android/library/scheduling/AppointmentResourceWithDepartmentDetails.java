/*
 * Holds the department and provider read from one XML element; parse walks the element's children
 * and hands each Department or Provider start tag to the matching object, which reads its own
 * subtree. Both objects are created up front, so the getters return non-null objects even if parse
 * is never called or those tags are absent.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentResourceWithDepartmentDetails implements XmlDeserializable
{
    private final WPDepartment department;
    private final WPCategory provider;

    public AppointmentResourceWithDepartmentDetails()
    {
        department = new WPDepartment();
        provider = new WPCategory();
    }

    @Override
    public void parse(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        final String DEPARTMENT = "Department";
        final String PROVIDER = "Provider";

        // Advance past the parent's start tag first, so the loop begins on the element's first
        // child event.
        int eventType = parser.next();

        String name;
        // Keeps reading until XmlUtils.isInsideElement reports that the parser has left the parent
        // element.
        while (XmlUtils.isInsideElement(parser, eventType, parent))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = XmlUtils.getLocalName(parser);

                if (name.equals(DEPARTMENT))
                {
                    // A repeated Department tag is parsed again into the same object rather than
                    // into a new one.
                    department.parse(parser, DEPARTMENT);
                }
                else if (name.equals(PROVIDER))
                {
                    provider.parse(parser, PROVIDER);
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Get the department corresponding to this resource
     */
    public WPDepartment getDepartment()
    {
        return department;
    }

    /**
     * Gets the provider corresponding to this resource
     */
    public WPCategory getProvider()
    {
        return provider;
    }
}
