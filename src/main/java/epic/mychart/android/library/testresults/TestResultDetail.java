package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.DateUtil;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.messages.MessageSettings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This object represents the details about a test result.
 *
 */
public class TestResultDetail extends TestResultHeader implements IParcelable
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
    private ParsedResultList<MessageRecipient> recipients = new ParsedResultList<MessageRecipient>(0);
    private ParsedResultList<TestComponent> components = new ParsedResultList<TestComponent>(0);
    private ParsedResultList<TestTranscription> transcriptions = new ParsedResultList<TestTranscription>(0);
    private ParsedResultList<TestComment> comments = new ParsedResultList<TestComment>(0);
    private OrganizationInfo organization = new OrganizationInfo();
    private String orderId;
    private String errorMessage;
    private boolean hasError;
    private boolean isWebViewAvailable;
    private boolean isComposeAllowed;
    private boolean isSigned;
    private boolean hasAddendaSection;
    private MessageSettings providerInfo;
    private Action action;
    private ParsedResultList<TestSpecimen> specimenCollection = new ParsedResultList<TestSpecimen>(0);
    private ParsedResultList<TestResultAddenda> signedAddenda = new ParsedResultList<TestResultAddenda>(0);
    private ParsedResultList<TestResultAddenda> unsignedAddenda = new ParsedResultList<TestResultAddenda>(0);
    private ParsedResultList<TestResultHeader> panels = new ParsedResultList<TestResultHeader>(0);
    private ArrayList<String> diagnoses = new ArrayList<String>();
    private ArrayList<String> attachments = new ArrayList<String>();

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
	    	"Transcriptions",
	    	"Organization",
	    	"OrderID",
	    	"ErrorMessage",
	    	"HasError",
	    	"IsWebViewAvailable",
	    	"IsComposeAllowed",
	    	"IsSigned",
	    	"HasAddendaSection",
	    	"ProviderInfo",
	    	"Action",
	    	"Specimens",
	    	"SignedAddenda",
	    	"UnsignedAddenda",
	    	"Panels",
	    	"Diagnoses",
	    	"Attachments"
	    	};
    /**
     * Built per instance by both constructors.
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
    	// The header's fields are written first, then the fields declared in this class. The Parcel
    	// constructor reads them back in this same order.
    	super.writeToParcel(out, flags);
    	out.writeTypedList(comments.getItems());
        out.writeTypedList(components.getItems());
        // Indices 0, 1 and 2 are hasScans, isECG and showFlag; the reader unpacks them by those
        // positions.
        out.writeBooleanArray(new boolean[] { hasScans, isECG, showFlag });
        out.writeString(impression);
        out.writeString(narrative);
        out.writeTypedList(recipients.getItems());
        out.writeString(resultNote);
        out.writeTypedList(transcriptions.getItems());
        out.writeParcelable(organization, flags);
        out.writeString(orderId);
        out.writeString(errorMessage);
        out.writeBooleanArray(new boolean[] { hasError, isWebViewAvailable, isComposeAllowed, isSigned, hasAddendaSection, action != null && action.isEnabled() });
        out.writeTypedList(specimenCollection.getItems());
        out.writeTypedList(signedAddenda.getItems());
        out.writeTypedList(unsignedAddenda.getItems());
        out.writeTypedList(panels.getItems());
        out.writeStringList(diagnoses);
        out.writeStringList(attachments);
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
    	super(source);
    	for(int i = 0; i < xmlTags.length; i++) {
    		xmlTagMap.put(xmlTags[i], i);
    	}

    	// Must be the same length as the array written, because readBooleanArray fails on a length
    	// mismatch.
    	boolean[] bools = new boolean[3];
    	
    	source.readTypedList(comments.getItems(), TestComment.CREATOR);
        source.readTypedList(components.getItems(), TestComponent.CREATOR);
        source.readBooleanArray(bools);
        hasScans = bools[0];
        isECG = bools[1];
        showFlag = bools[2];
        impression = source.readString();
        narrative = source.readString();
        source.readTypedList(recipients.getItems(), MessageRecipient.CREATOR);
        resultNote = source.readString();
        source.readTypedList(transcriptions.getItems(), TestTranscription.CREATOR);
        organization = source.readParcelable(OrganizationInfo.class.getClassLoader());
        orderId = source.readString();
        errorMessage = source.readString();
        boolean[] flags = new boolean[6];
        source.readBooleanArray(flags);
        hasError = flags[0];
        isWebViewAvailable = flags[1];
        isComposeAllowed = flags[2];
        isSigned = flags[3];
        hasAddendaSection = flags[4];
        action = new Action(flags[5]);
        source.readTypedList(specimenCollection.getItems(), TestSpecimen.CREATOR);
        source.readTypedList(signedAddenda.getItems(), TestResultAddenda.CREATOR);
        source.readTypedList(unsignedAddenda.getItems(), TestResultAddenda.CREATOR);
        source.readTypedList(panels.getItems(), TestResultHeader.CREATOR);
        source.readStringList(diagnoses);
        source.readStringList(attachments);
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
        while (ResponseParser.hasMoreContent(parser, eventType, parseUntil))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String testStr = ResponseParser.getTagName(parser);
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
	                        	setResultDate(DateUtil.parseDate(parser.nextText()));
	                        	break;
	                        	
	                        case 8: // Status
	                        	setStatus(parser.nextText());
	                        	break;            

	                        case 9: // Comments
	                        	// Replaces the whole list, so a second Comments element discards
	                        	// the first.
	                        	comments = ResponseParser.parseList(parser, "Comment", "Comments", TestComment.class);
	                        	break;
	                        	
	                        case 10: // Components
	                        	components = ResponseParser.parseList(parser, "Component", "Components", TestComponent.class);
	                        	break;                         
	                        
	                        case 11: // HasScans
	                            setHasScans(Boolean.parseBoolean(parser.nextText()));
	                            break;
	                            
	                        case 12: // Impression
	                        	setImpression(parser.nextText());
	                        	break;
	                        	
	                        case 13: // IsECG
	                        	setIsECG(Boolean.parseBoolean(parser.nextText()));
	                        	break;
	                        	
	                        case 14: // Narrative
	                        	setNarrative(parser.nextText());
	                        	break;
	                        	
	                        case 15: // Recipients
	                        	// Recipient items are named WPMessageRecipient, not Recipient.
	                        	recipients = ResponseParser.parseList(parser, "WPMessageRecipient", "Recipients", MessageRecipient.class);
	                        	break;
	                        	
	                        case 16: // ResultNote
	                        	setResultNote(parser.nextText());
	                        	break;
	                        	
	                        case 17: // ShowFlag
	                        	setShowFlag(Boolean.parseBoolean(parser.nextText()));
	                        	break;
	                        	
	                        case 18: // Transcriptions
	                        	transcriptions = ResponseParser.parseList(parser, "Transcription", "Transcriptions", TestTranscription.class);
	                        	break;

	                        case 19: // Organization
	                        	organization = new OrganizationInfo();
	                        	organization.parse(parser, "Organization");
	                        	break;

	                        case 20: // OrderID
	                        	orderId = parser.nextText();
	                        	break;

	                        case 21: // ErrorMessage
	                        	errorMessage = parser.nextText();
	                        	break;

	                        case 22: // HasError
	                        	hasError = Boolean.parseBoolean(parser.nextText());
	                        	break;

	                        case 23: // IsWebViewAvailable
	                        	isWebViewAvailable = Boolean.parseBoolean(parser.nextText());
	                        	break;

	                        case 24: // IsComposeAllowed
	                        	isComposeAllowed = Boolean.parseBoolean(parser.nextText());
	                        	break;

	                        case 25: // IsSigned
	                        	isSigned = Boolean.parseBoolean(parser.nextText());
	                        	break;

	                        case 26: // HasAddendaSection
	                        	hasAddendaSection = Boolean.parseBoolean(parser.nextText());
	                        	break;

	                        case 27: // ProviderInfo
	                        	providerInfo = new MessageSettings();
	                        	providerInfo.parse(parser, "ProviderInfo");
	                        	break;

	                        case 28: // Action
	                        	action = new Action();
	                        	action.parse(parser, "Action");
	                        	break;

	                        case 29: // Specimens
	                        	specimenCollection = ResponseParser.parseList(parser, "Specimen", "Specimens", TestSpecimen.class);
	                        	break;

	                        case 30: // SignedAddenda
	                        	signedAddenda = ResponseParser.parseList(parser, "Addendum", "SignedAddenda", TestResultAddenda.class);
	                        	break;

	                        case 31: // UnsignedAddenda
	                        	unsignedAddenda = ResponseParser.parseList(parser, "Addendum", "UnsignedAddenda", TestResultAddenda.class);
	                        	break;

	                        case 32: // Panels
	                        	panels = ResponseParser.parseList(parser, "Panel", "Panels", TestResultHeader.class);
	                        	break;

	                        case 33: // Diagnoses
	                        	diagnoses = new ArrayList<String>();
	                        	XmlUtils.readStrings(parser, parser.next(), diagnoses, "Diagnoses");
	                        	break;

	                        case 34: // Attachments
	                        	attachments = new ArrayList<String>();
	                        	XmlUtils.readStrings(parser, parser.next(), attachments, "Attachments");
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
    public ParsedResultList<TestComment> getComments()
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
    	return comments != null && comments.getItems() != null && comments.getItems().size() > 0;
    }

    /**
     * Returns the list of TestComponent objects for this object.
     *
     * @return The list of components for this test result.
     */
    public ParsedResultList<TestComponent> getComponents()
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
    	return components != null && components.getItems() != null && components.getItems().size() > 0;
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
    public ParsedResultList<MessageRecipient> getRecipients()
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
    public ParsedResultList<TestTranscription> getTranscriptions()
    {
        return transcriptions;
    }

    public OrganizationInfo getOrganization()
    {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization)
    {
        this.organization = organization;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public boolean hasError()
    {
        return hasError;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Whether the server can show this result's detail page in a web view.
     */
    public boolean isWebViewAvailable()
    {
        return isWebViewAvailable;
    }

    /**
     * Whether a message about this result may be sent to an external organization.
     */
    public boolean isComposeAllowed()
    {
        return isComposeAllowed;
    }

    public boolean isSigned()
    {
        return isSigned;
    }

    public boolean hasAddendaSection()
    {
        return hasAddendaSection;
    }

    /**
     * The providers a question about this result can be sent to.
     */
    public MessageSettings getProviderInfo()
    {
        return providerInfo;
    }

    public Action getAction()
    {
        return action;
    }

    public ParsedResultList<TestSpecimen> getSpecimenCollection()
    {
        return specimenCollection;
    }

    public ParsedResultList<TestResultAddenda> getSignedAddenda()
    {
        return signedAddenda;
    }

    public ParsedResultList<TestResultAddenda> getUnsignedAddenda()
    {
        return unsignedAddenda;
    }

    /**
     * The results of the panels this result is made of.
     */
    public ParsedResultList<TestResultHeader> getPanels()
    {
        return panels;
    }

    public ArrayList<String> getDiagnoses()
    {
        return diagnoses;
    }

    /**
     * The names of the documents attached to this result.
     */
    public ArrayList<String> getAttachments()
    {
        return attachments;
    }

    /**
     * The follow-up action offered for a result: asking the care team about it.
     */
    public static class Action implements XmlDeserializable
    {
        private boolean isEnabled;

        public Action()
        {
        }

        Action(boolean isEnabled)
        {
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled()
        {
            return isEnabled;
        }

        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
        {
            int eventType = parser.next();
            while (ResponseParser.hasMoreContent(parser, eventType, endTag))
            {
                if (eventType == XmlPullParser.START_TAG && ResponseParser.getTagName(parser).equalsIgnoreCase("IsEnabled"))
                {
                    isEnabled = Boolean.parseBoolean(parser.nextText());
                }
                eventType = parser.next();
            }
        }
    }
}
