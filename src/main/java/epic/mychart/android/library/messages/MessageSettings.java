/*
 * Reads a message settings XML section into attachment limits, pool and provider recipient lists,
 * and subject categories. It then serves these as the choices offered when composing a message.
 * The parse method walks events until the section's end tag and matches child start tags without
 * regard to case. Other start tags are passed over. The getters return the live fields, so callers
 * see whatever the last parse filled in.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageSettings implements XmlDeserializable, MessageRecipientsResult
{
	
	private final AttachmentSettings attachmentSettings = new AttachmentSettings();
	private final ArrayList<MessageRecipient> poolList = new ArrayList<MessageRecipient>();
	private final ArrayList<MessageRecipient> providerList = new ArrayList<MessageRecipient>();
	private final ArrayList<Category> subjectList = new ArrayList<Category>();

	
	@Override
	public void parse(XmlPullParser parser, String sectionName) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();
		while (XmlUtils.isInsideElement(parser, eventType, sectionName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// A fixed locale keeps tag matching independent of the device language, whose case
				// rules could otherwise change letters like "i".
				String curNode = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
				if (curNode.equals("attachmentsettings"))
				{
					// The settings object is final and fills itself in place from its own element.
					attachmentSettings.parse(parser, "attachmentsettings");
				}
				else if(curNode.equals("poollist"))
				{
					// Each list is cleared before it is filled, so a repeated element replaces the
					// earlier items rather than adding to them.
					poolList.clear();
					poolList.addAll(XmlUtils.readObject(parser, "wpmessagerecipient", "poollist", MessageRecipient.class).getItems());
				}
				else if(curNode.equals("providerlist"))
				{
					providerList.clear();
					providerList.addAll(XmlUtils.readObject(parser, "wpmessagerecipient", "providerlist", MessageRecipient.class).getItems());
				}
				else if(curNode.equals("subjectlist"))
				{
					subjectList.clear();
					subjectList.addAll(XmlUtils.readObject(parser, "wpobject", "subjectlist", Category.class).getItems());
				}
			}
			
			eventType = parser.next();
		}
	}
	
	@Override
	public AttachmentSettings getAttachmentSettings()
	{
		return attachmentSettings;
	}
	
	@Override
	public ArrayList<MessageRecipient> getProviders()
	{
		return providerList;
	}

	/**
	 * The pool recipients, offered after the providers.
	 */
	@Override
	public ArrayList<MessageRecipient> getAdditionalProviders()
	{
		return poolList;
	}

	@Override
	public ArrayList<Category> getSubjects()
	{
		return subjectList;
	}

	
	
}
