/*
 * Holds the server's scheduling information for starting a visit: whether scheduling is allowed, a
 * reason text, the list of reasons for visit and a team option flag. parse reads the child
 * elements of the current element until endTag. It fills fields from the tags it knows and ignores
 * the rest, and the getters then expose the results.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingInformation implements XmlDeserializable
{
    //Stored variables & values
    private boolean allowed;
    private boolean commentsRequired;
    private String reason = "";
    private ParsedResultList<WPCategory> reasonsForVisit;
    private boolean showTeamOptionBeforeSearch;

    /**
     * Advances with next() and stops when XmlUtils reports that endTag is reached. Start tags with
     * other names are stepped over without effect.
     */
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        while( XmlUtils.isInsideElement( parser, event, endTag ) )
        {
            if( event == XmlPullParser.START_TAG )
            {
                final String name = XmlUtils.getLocalName( parser );

                if( name.equals("Allowed" ) )
                {
                    setAllowed( parser.nextText() );
                }
                else if( name.equals( "Reason" ) )
                {
                    setReason( parser.nextText() );
                }
                else if( name.equals( "ReasonsForVisit" ) )
                {
                    // Hands the ReasonsForVisit element to ResponseParser, naming ReasonForVisit
                    // as the item tag.
                    reasonsForVisit = ResponseParser.parseList( parser, "ReasonForVisit", "ReasonsForVisit", WPCategory.class );
                }
                else if( name.equals( "ShowTeamOptionBeforeSearch" ) )
                {
                    setShowTeamOptionBeforeSearch( parser.nextText() );
                }
            }

            event = parser.next();
        }

        // A response without the list still yields an empty list, so getReasonsForVisit is
        // non-null after parse.
        if( reasonsForVisit == null )
        {
            reasonsForVisit = new ParsedResultList<WPCategory>( 0 );
        }
    }


    ///////////////////////////////////////Getters & Setters/////////////////////////////////////
    public boolean isAllowed()
    {
        return allowed;
    }

    public void setAllowed( String allowed )
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Values such as "1",
        // "yes" or null give false.
        this.allowed = Boolean.parseBoolean( allowed );
    }

    public boolean isCommentsRequired()
    {
        return commentsRequired;
    }

    public void setCommentsRequired( boolean commentsRequired )
    {
        this.commentsRequired = commentsRequired;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason( String reason )
    {
        this.reason = reason;
    }

    public ParsedResultList<WPCategory> getReasonsForVisit()
    {
        return reasonsForVisit;
    }

    public boolean isShowTeamOptionBeforeSearch()
    {
        return showTeamOptionBeforeSearch;
    }

    public void setShowTeamOptionBeforeSearch( String showTeamOptionBeforeSearch )
    {
        this.showTeamOptionBeforeSearch = Boolean.parseBoolean( showTeamOptionBeforeSearch );
    }

}
