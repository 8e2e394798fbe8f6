/*
 * Reads a department ID and its scheduling instructions from the text of two child elements of one
 * XML element and skips any other tags. Both fields stay null until parse sees the matching tag,
 * and because the setters are private, only parse can change them.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DepartmentInstruction implements XmlDeserializable
{
    private String ID;
    private String schedulingInstructions;

    @Override
    public void parse(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        final String DEPARTMENT_ID = "ID";
        final String SCHEDULING_INSTRUCTIONS = "SchedulingInstructions";

        int eventType = parser.next();

        String name;
        // Runs until XmlUtils.isInsideElement reports that the parser has left the parent element.
        while (XmlUtils.isInsideElement(parser, eventType, parent))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = XmlUtils.getLocalName(parser);

                if (name.equals(DEPARTMENT_ID))
                {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the next() at the bottom of the loop moves on to the following sibling; if
                    // the tag appears twice, the later value wins.
                    setID(parser.nextText());
                }
                else if (name.equals(SCHEDULING_INSTRUCTIONS))
                {
                    setSchedulingInstructions(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Get the department ID for this particular instruction
     */
    public String getID()
    {
        return ID;
    }

    /**
     * Set the department ID internally
     */
    private void setID(String iD)
    {
        ID = iD;
    }

    /**
     * Get the scheduling instructions for the instruction set in this set
     */
    public String getSchedulingInstructions()
    {
        return schedulingInstructions;
    }

    /**
     * Internally sets the set of instructions
     */
    private void setSchedulingInstructions(String schedulingInstructions)
    {
        this.schedulingInstructions = schedulingInstructions;
    }
}
