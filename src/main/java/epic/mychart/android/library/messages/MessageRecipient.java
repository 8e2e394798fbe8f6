/*
 * Models one message recipient, built from a messaging-API provider, an IWPProvider, an XML
 * element read with a pull parser, or an Android Parcel. buildDisplayText layers localized formats
 * over the name: the PCP mark first, then the office or list template, then the out-of-contact
 * date. updateDisplayName caches that text, and getDisplayName returns the plain name until it is
 * called. The same object also serves provider images, keyed by serId, with the URL from photoUrl.
 * writeToParcel and the Parcel constructor must read and write fields in the same order.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.IWPProvider;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a recipient for a message.
 *
 */
public class MessageRecipient implements IParcelable, IProviderImageDataSource
{
    private String name;
    private String legalName;
    /**
     * Starts empty for instances made by the no-argument constructor; the provider constructors
     * overwrite it with whatever id they receive.
     */
    private String objectId = "";
    private boolean pcp;
    private String pcpType = "";
    private String photoUrl;
    private Date outOfContactEndDate;
    /**
     * Picks the extra format in buildDisplayText; parse and both provider constructors leave it
     * UNKNOWN unless the XML names the office or list template.
     */
    private MessageRecipientTemplate template;
    /**
     * Holds the result of buildDisplayText and is set only by updateDisplayName; it is not
     * parceled, so an unparceled copy shows the plain name until updated again.
     */
    private String displayName;
    /**
     * Used as the image provider ID, separate from objectId, which crowd matching uses.
     */
    private String serId = "";

    // This information is only needed temporarily and can't be saved.
    private boolean imageOnBlob;

    /**
     * Set only through setOrganization and carried through the parcel as a nested Parcelable.
     */
    private OrganizationInfo organization;

    public MessageRecipient() {

    }

    /**
     * Copies the provider's fields; legalName, serId and displayName keep their defaults, so
     * getProviderID works from an empty serId.
     */
    MessageRecipient(IMessagingComponentAPI.IMessageProvider messageProvider){
        this.name = messageProvider.getName();
        this.objectId = messageProvider.getId();
        this.pcp = messageProvider.isPcp();
        this.pcpType = messageProvider.getPcpType();
        this.outOfContactEndDate = messageProvider.getOutOfContactEndDate();
        this.template = MessageRecipientTemplate.UNKNOWN;
        this.photoUrl = messageProvider.getPhotoUrl();
    }

    /**
     * A provider given through the API, with the UNKNOWN template like those of the messaging API.
     */
    MessageRecipient(IWPProvider provider){
        // Same copy as the messaging-provider constructor, so serId and legalName also keep their
        // defaults here.
        this.name = provider.getName();
        this.objectId = provider.getId();
        this.pcp = provider.isPcp();
        this.pcpType = provider.getPcpType();
        this.outOfContactEndDate = provider.getOutOfContactEndDate();
        this.template = MessageRecipientTemplate.UNKNOWN;
        this.photoUrl = provider.getPhotoUrl();
    }

    //region Setters

    private void setObjectId(String objectId){
        this.objectId = objectId;
    }

    private void setOutOfContactEndDate(Date date) {this.outOfContactEndDate = date;}

    private void setPcp(boolean isPcp) {this.pcp = isPcp;}

    private void setPcpType(String pcpType) {this.pcpType = pcpType;}

    //endregion

    //region Getters

    private Date getOutOfContactEndDate() { return this.outOfContactEndDate; }

    private boolean isPcp() { return this.pcp; }

    //endregion

    /**
     * Initializes empty instance of MessageRecipient using parser
     * @param parser The parser
     * @param recipientInfoXmlTag XML Tag
     * @throws IOException
     * @throws XmlPullParserException
     */
    @Override
    public void parse(XmlPullParser parser, String recipientInfoXmlTag) throws IOException, XmlPullParserException {
        // Steps past the recipient's own start tag, so the caller must leave the parser on that
        // tag.
        int type = parser.next();

        // Reset first so a recipient without a template element ends up UNKNOWN.
        this.template = MessageRecipientTemplate.UNKNOWN;
        while(XmlUtils.isInsideElement(parser, type, recipientInfoXmlTag)) {
            if (type == XmlPullParser.START_TAG) {
                // Child elements not listed below are ignored.
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) { // Element names are compared in lowercase
                    case "objectid": setObjectId(parser.nextText()); break;
                    case "ispcp":
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text gives false.
                        setPcp(Boolean.valueOf(parser.nextText())); break;
                    case "name": setName(parser.nextText()); break;
                    case "legalname": setLegalName(parser.nextText()); break;
                    case "pcptype": setPcpType(parser.nextText()); break;
                    case "oocenddate": setOutOfContactEndDate(DateUtil.parseServerDate(parser.nextText())); break;
                    case "reciptemplate": setTemplateFromName(parser.nextText()); break;
                    case "serid": serId = parser.nextText(); break;
                    case "photourl":
                    case "providerphotourl":
                        // Both element names fill the same field, trimmed; if both appear, the
                        // later one wins.
                        photoUrl = parser.nextText().trim() ; break;
                    case "hasproviderphotoonblob":
                        imageOnBlob = Boolean.valueOf(parser.nextText()) ; break;
                }
            }
            // nextText leaves the parser on the child's end tag, so this moves on to the next
            // event.
            type = parser.next();
        }
    }

    /**
     * Scans the given recipient's crowd definition from its last entry for a single-provider entry
     * naming this objectId. Example: definition "s 12|g 7|S 34" and objectId "34": "S 34" splits
     * into ["S","34"], the prefix matches ignoring case and the id matches exactly, so it returns
     * true. An entry with a leading space, such as " s 12", splits into three tokens and is
     * skipped.
     */
    boolean containsThisRecipient(MessageRecipient recipient) {

        // The crowd definition is a '|'-separated list of entries such as "s 123",
        // where s marks a single provider
        String[] crowdDefinitionSplit = recipient.getObjectId().split("\\|");

        for(int i = crowdDefinitionSplit.length - 1; i >= 0; i--) {
            String[] innerCrowdDefinitionSplit = crowdDefinitionSplit[i].split("\\s+");

            if(innerCrowdDefinitionSplit.length != 2)
                continue;

            if(innerCrowdDefinitionSplit[0].equalsIgnoreCase("s") && innerCrowdDefinitionSplit[1].equals(objectId))
                return true;
        }

        return false;
    }

    @Override
    public String getProviderID() {
        // Image lookups key on serId, not objectId, after TextUtil.normalize.
        return TextUtil.normalize(getSerId());
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    @Override
    public boolean hasImageOnBlob() {
        // Set only by parse; an unparceled copy reports false.
        return imageOnBlob;
    }

    private void setName(String name) { this.name = name; }
    private void setLegalName(String legalName) { this.legalName = legalName; }

    public String getObjectId() { return objectId; }

    public String getLegalName() { return legalName; }

    @Override
    public int describeContents() { return 0; }

    /**
     * Call this with a Context before relying on getDisplayName for the formatted text.
     */
    void updateDisplayName(Context context) {
        this.displayName = buildDisplayText(context);
    }

    String buildDisplayText(Context context){
        String displayName;

        displayName = getName();


        // Apply the pcp format.
        if (isPcp()) {
            // Applied first, so the template and out-of-contact formats below wrap the PCP-marked
            // name. For example, an OFFICE PCP recipient gets the office format applied around the
            // PCP format.
            displayName = String.format(context.getString(R.string.wp_compose_templatepcp), displayName, CustomStrings.getString(context, CustomStrings.StringType.PCP_INDICATOR));
        }

        switch(getTemplate()){
            // UNKNOWN leaves the text as it is.
            case UNKNOWN: break;
            case OFFICE:
                displayName = String.format(context.getString(R.string.wp_compose_templateoffice), displayName);
                break;
            case LIST:
                displayName = String.format(context.getString(R.string.wp_compose_templatelist), displayName);
                break;
        }
        // If the recipient is out of contact, let the user know.
        if (getOutOfContactEndDate() != null) {
            // Applied last, so the out-of-contact notice is the outermost layer, with the end date
            // shown as a date only.
            displayName = String.format(context.getString(R.string.wp_compose_ooctemplate), displayName,
                    DateUtil.formatDateWithType(context, getOutOfContactEndDate(), DateUtil.DateFormatType.DATE));
        }

        return displayName;
    }

    public String getDisplayName() {
        // A null or empty cache falls back to the raw name.
        return TextUtil.isNullOrEmpty(this.displayName)? getName() : displayName;
    }

    @Override
    public String toString() {
        // Gives the raw name, not the formatted display text.
        return getName();
    }

    private void setTemplateFromName(String name) {
        // Matches the text exactly against the two template constants; any other value means
        // UNKNOWN.
        switch(name){
            case OFFICE_TEMPLATE_NAME:
                this.template = MessageRecipientTemplate.OFFICE;
                break;
            case LIST_TEMPLATE_NAME:
                this.template = MessageRecipientTemplate.LIST;
                break;
            default:
                this.template = MessageRecipientTemplate.UNKNOWN;
                break;
        }
    }

    private MessageRecipientTemplate getTemplate() {return this.template;}

    //region Parcelable
    public static final Parcelable.Creator<MessageRecipient> CREATOR
            = new Parcelable.Creator<MessageRecipient>() {
        @Override
        public MessageRecipient createFromParcel(Parcel in) {
            return new MessageRecipient(in);
        }

        @Override
        public MessageRecipient[] newArray(int size) {
            return new MessageRecipient[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them; a change to one must be mirrored in
     * the other.
     */
    private MessageRecipient(Parcel in) {
        super();
        name = in.readString();
        legalName = in.readString();
        objectId = in.readString();
        pcp = in.readInt() != 0;
        pcpType = in.readString();
        photoUrl = in.readString();
        long date = in.readLong();
        // -1 is the marker writeToParcel uses for no out-of-contact date.
        if (date != -1) {
            this.outOfContactEndDate = new Date(date);
        }
        try {this.template = MessageRecipientTemplate.valueOf(in.readString());}
        catch(IllegalArgumentException e){this.template = null;}
        serId = in.readString();
        // OrganizationInfo's class loader is needed to create the nested Parcelable.
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    String getSerId() {
        return serId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(objectId);
        dest.writeInt(pcp ? 1 : 0);
        dest.writeString(pcpType);
        // A null photo URL is written as "", so the unparceled copy holds "" rather than null.
        dest.writeString(this.photoUrl == null ? "" : this.photoUrl);
        dest.writeLong(this.outOfContactEndDate == null? -1: this.outOfContactEndDate.getTime());
        // Writes the enum constant name so the Parcel constructor can rebuild it with valueOf.
        dest.writeString(this.template == null?"":this.template.name());
        dest.writeString(serId);
        dest.writeParcelable(organization, flags);
    }
    //endregion

    private enum MessageRecipientTemplate {
        /**
         * UNKNOWN adds no template format in buildDisplayText.
         */
        UNKNOWN,
        OFFICE,
        LIST;
    }

    /**
     * Compared exactly by setTemplateFromName against the parsed template text.
     */
    private static final String LIST_TEMPLATE_NAME = "WPMessageRecipientTemplateList";
    private static final String OFFICE_TEMPLATE_NAME = "WPMessageRecipientTemplateOffice";

    @Override
    public String getImageURL()
    {
        // Comes from the photo URL elements in the XML, a provider constructor, or the parcel.
        return this.getPhotoUrl();
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

    @Override
    public OrganizationInfo getOrganization()
    {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization)
    {
        this.organization = organization;
    }
}
