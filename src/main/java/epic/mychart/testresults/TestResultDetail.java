package epic.mychart.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPList;
import epic.mychart.customobjects.WPParcelable;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.messages.MessageRecipient;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This object represents the details about a test result.
 *
 */
public class TestResultDetail extends TestResultHeader implements WPParcelable
{
    /**
     * The parcelable creator.
     */
    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>()
    {
        @Override
        public TestResultDetail createFromParcel(Parcel source)
        {
            return new TestResultDetail(source);
        }

        @Override
        public TestResultDetail[] newArray(int size)
        {
            return new TestResultDetail[size];
        }
    };

    private boolean hasScans;
    private boolean isECG;
    private boolean showFlag;
    private String impression;
    private String narrative;
    private String resultNote;
    /**
     * The lists start empty, so the getters return non-null before any parse or parcel read.
     */
    private WPParcelableList<MessageRecipient> recipients = new WPParcelableList<MessageRecipient>(0);
    private WPParcelableList<TestComponent> components = new WPParcelableList<TestComponent>(0);
    private WPParcelableList<TestTranscription> transcriptions = new WPParcelableList<TestTranscription>(0);
    private WPParcelableList<TestComment> comments = new WPParcelableList<TestComment>(0);

    /**
     * Each tag's index here is the case number used in parse(). Reordering, inserting or removing
     * entries without renumbering those cases sends elements to the wrong setter.
     */
    private final String[] xmlTags = {
	    	"Name",
	    	"ObjectID",
	    	"DAT",
	    	"IsAbnormal",
	    	"IsResultTimeNull",
	    	"OrderedBy",
	    	"Read",
	    	"ResultDate",
	    	"Status",
	    	"Comments",
	    	"Components",
	    	"HasScans",
	    	"Impression",
	    	"IsECG",
	    	"Narrative",
	    	"Recipients",
	    	"ResultNote",
	    	"ShowFlag",
	    	"Transcriptions"
	    	};
    /**
     * Built per instance by the no-arg constructor; the Parcel constructor relies on this() to
     * fill it.
     */
    private final HashMap<String, Integer> xmlTagMap = new HashMap<String, Integer>();
    
    /**
     * Basic constructor.
     */
    public TestResultDetail()
    {
    	for(int i = 0; i < xmlTags.length; i++) {
    		xmlTagMap.put(xmlTags[i], i);
    	}
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
    	// Only the fields declared in this class are written. The Parcel constructor reads them
    	// back in this same order.
    	out.writeBundle(comments.toBundle());
        out.writeBundle(components.toBundle());
        // Indices 0, 1 and 2 are hasScans, isECG and showFlag; the reader unpacks them by those
        // positions.
        out.writeBooleanArray(new boolean[] { hasScans, isECG, showFlag });
        out.writeString(impression);
        out.writeString(narrative);
        out.writeBundle(recipients.toBundle());
        out.writeString(resultNote);
        out.writeBundle(transcriptions.toBundle());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Constructor - constructed from a parcel.
     * @param source
     */
    public TestResultDetail(Parcel source)
    {
    	this();

    	// Must be the same length as the array written, because readBooleanArray fails on a length
    	// mismatch.
    	boolean[] bools = new boolean[3];
    	
    	comments = new WPParcelableList<TestComment>(source.readBundle());
        components = new WPParcelableList<TestComponent>(source.readBundle());
        source.readBooleanArray(bools);
        hasScans = bools[0];
        isECG = bools[1];
        showFlag = bools[2];
        impression = source.readString();
        narrative = source.readString();
        recipients = new WPParcelableList<MessageRecipient>(source.readBundle());
        resultNote = source.readString();
        transcriptions = new WPParcelableList<TestTranscription>(source.readBundle());
    }

    /**
     * Performs the parsing of this object from XML using the supplied
     * XmlParser.
     */
    @Override
    public void parse(XmlPullParser parser, String parseUntil) throws XmlPullParserException, IOException
    {
        // Since the parser is coming in at a start_tag, we need to
        // incremnet it for it to be pointing at the same thing as a next()
        int eventType = parser.next();
        while (WPXML.checkParseLoop(parser, eventType, parseUntil))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String testStr = WPXML.getElementNameWithoutNamespace(parser);
                    // This lookup is case-sensitive, unlike the ignore-case matching in
                    // TestComment and TestComponent, so a tag such as "name" is skipped.
                    final Integer caseTag = xmlTagMap.get(testStr);
                    // A null result means an unknown tag, which is passed over.
                    if (caseTag != null && caseTag.intValue() > -1 && caseTag.intValue() < xmlTags.length)
                    {
                    	switch (caseTag.intValue())
	                    {
	                        case 0: // Name
	                            setName(parser.nextText());
	                            break;
	                        
	                        case 1:	// ObjectID
	                        	setObjectId(parser.nextText());
	                        	break;
	                        
	                        case 2: // DAT
	                            setDat(parser.nextText());
	                            break;
	                            
	                        case 3: // IsAbnormal
	                        	// parseBoolean yields true only for "true" in any case; any other
	                        	// text, such as "1" or "", gives false.
	                        	setIsAbnormal(Boolean.parseBoolean(parser.nextText()));
	                        	break;

	                        case 4: // IsResultTimeNull
	                        	setIsResultTimeNull(Boolean.parseBoolean(parser.nextText()));
	                        	break;
	                        	
	                        case 5: // OrderedBy
	                        	setOrderedBy(parser.nextText());
	                        	break;
	                            
	                        case 6: // Read
	                            setRead(Boolean.parseBoolean(parser.nextText()));
	                            break;

	                        case 7: // ResultDate
	                        	setResultDate(WPDate.StringToDate(parser.nextText()));
	                        	break;
	                        	
	                        case 8: // Status
	                        	setStatus(parser.nextText());
	                        	break;            

	                        case 9: // Comments
	                        	// Replaces the whole list, so a second Comments element discards
	                        	// the first.
	                        	comments = WPXML.parseParcelableList(parser, "Comment", "Comments", TestComment.class);
	                        	break;
	                        	
	                        case 10: // Components
	                        	components = WPXML.parseParcelableList(parser, "Component", "Components", TestComponent.class);
	                        	break;                         
	                        
	                        case 11: // HasScans
	                            setHasScans(Boolean.parseBoolean(parser.nextText()));
	                            break;
	                            
	                        case 12: // Impression
	                        	// The free-text fields (impression, narrative and result note) go
	                        	// through fixNewLines; names and status do not.
	                        	setImpression(WPString.fixNewLines(parser.nextText()));
	                        	break;
	                        	
	                        case 13: // IsECG
	                        	setIsECG(Boolean.parseBoolean(parser.nextText()));
	                        	break;
	                        	
	                        case 14: // Narrative
	                        	setNarrative(WPString.fixNewLines(parser.nextText()));
	                        	break;
	                        	
	                        case 15: // Recipients
	                        	// Recipient items are named WPMessageRecipient, not Recipient.
	                        	recipients = WPXML.parseParcelableList(parser, "WPMessageRecipient", "Recipients", MessageRecipient.class);
	                        	break;
	                        	
	                        case 16: // ResultNote
	                        	setResultNote(WPString.fixNewLines(parser.nextText()));
	                        	break;
	                        	
	                        case 17: // ShowFlag
	                        	setShowFlag(Boolean.parseBoolean(parser.nextText()));
	                        	break;
	                        	
	                        case 18: // Transcriptions
	                        	transcriptions = WPXML.parseParcelableList(parser, "Transcription", "Transcriptions", TestTranscription.class);
	                        	break;
	                        	                        	 
	                        default:
	                            break;
	                    }
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }
    }

    // Public Properties

    /**
     * Returns the list of TestComment objects for this object.
     *
     * @return The list of comments for this test result.
     */
    public WPList<TestComment> getComments()
    {
        return comments;
    }
    
    /**
     * Returns whether or not there are comments for this test result.
     * @return True if there are comments; false if there are not.
     */
    public boolean hasComments()
    {
    	// A null list, a null inner list and an empty list all count as having no comments.
    	return comments != null && comments.getObjectList() != null && comments.getObjectList().size() > 0;
    }

    /**
     * Returns the list of TestComponent objects for this object.
     *
     * @return The list of components for this test result.
     */
    public WPList<TestComponent> getComponents()
    {
        return components;
    }
    
    /**
     * Returns whether or not there are components for this test result.
     * @return True if there are components; false if there are not.
     */
    public boolean hasComponents()
    {
    	// Same rule as hasComments.
    	return components != null && components.getObjectList() != null && components.getObjectList().size() > 0;
    }

    /**
     * Gets whether or not this test result has scans
     *
     * @return True if there are images, false otherwise
     */
    public boolean hasScans()
    {
        return hasScans;
    }

    /**
     * Sets whether or not this test result has scans
     *
     * @param newHasScans True if there are images, false otherwise.
     */
    public void setHasScans(boolean newHasScans)
    {
        hasScans = newHasScans;
    }

    public String getImpression()
    {
        return impression;
    }

    /**
     * Sets the impression for the test result
     *
     * @param newVal The new value of the impression
     */
    public void setImpression(String newVal)
    {
        impression = newVal;
    }

    /**
     * Gets whether or not this is an ECG test result
     * @return
     */
    public boolean isECG()
    {
        return isECG;
    }

    /**
     * Sets whether or not this is an ECG test result
     * @param newIsECG
     */
    public void setIsECG(boolean newIsECG)
    {
        isECG = newIsECG;
    }

    /**
     * Gets the narrative for this txest result
     * @return The narrative
     */
    public String getNarrative()
    {
        return narrative;
    }

    /**
     * Sets the narrative for this test result
     * @param newVal The new narrative values
     */
    public void setNarrative(String newVal)
    {
        narrative = newVal;
    }

    /**
     * Returns the list of MessageRecipient objects for this object.
     *
     * @return The list of recipients for this test result.
     */
    public WPList<MessageRecipient> getRecipients()
    {
        return recipients;
    }

    /**
     * Gets the result note for this test result
     * @return The result note
     */
    public String getResultNote()
    {
        return resultNote;
    }

    /**
     * Sets the result note for this test result
     * @param newVal The new result note
     */
    public void setResultNote(String newVal)
    {
        resultNote = newVal;
    }

    /**
     * Gets whether or not we should show the flag
     * @return True if the flag should be shown; false otherwise
     */
    public boolean showFlag()
    {
        return showFlag;
    }

    /**
     * Sets whether or not we should show the flag
     * @param newShowFlag True to show the flag; false not to show it
     */
    public void setShowFlag(boolean newShowFlag)
    {
        showFlag = newShowFlag;
    }

    /**
     * Returns the list of TestTranscription objects for this object.
     *
     * @return The list of transcriptions for this test result.
     */
    public WPList<TestTranscription> getTranscriptions()
    {
        return transcriptions;
    }
}
