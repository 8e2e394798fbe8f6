package epic.mychart.messages;

import epic.mychart.customobjects.WPCategory;
import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings for medical advice messages: attachment limits, recipient pools, providers and
 * subjects.
 */
public class MedicalAdviceSettings implements WPObject
{
	
	/**
	 * These objects are final, and the getters return the same instances, so holders of a
	 * reference see what later parses write.
	 */
	private final AttachmentSettings attachmentSettings = new AttachmentSettings();
	private final ArrayList<MessageRecipient> poolList = new ArrayList<MessageRecipient>();
	private final ArrayList<MessageRecipient> providerList = new ArrayList<MessageRecipient>();
	private final ArrayList<WPCategory> subjectList = new ArrayList<WPCategory>();

	
	@Override
	public void parse(XmlPullParser parser, String sectionName) throws XmlPullParserException, IOException 
	{
		int eventType = parser.next();
		while (WPXML.checkParseLoop(parser, eventType, sectionName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String curNode = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
				if (curNode.equals("attachmentsettings"))
				{
					// The nested parse appends to its extension lists and does not clear them, so
					// a repeated element adds duplicates.
					attachmentSettings.parse(parser, "attachmentsettings");
				}
				else if(curNode.equals("poollist"))
				{
					// Clearing before the add means a repeated element replaces the earlier list
					// instead of adding to it.
					poolList.clear();
					poolList.addAll(WPXML.parseList(parser, "wpmessagerecipient", "poollist", MessageRecipient.class).getObjectList());
				}
				else if(curNode.equals("providerlist"))
				{
					providerList.clear();
					providerList.addAll(WPXML.parseList(parser, "wpmessagerecipient", "providerlist", MessageRecipient.class).getObjectList());
				}
				else if(curNode.equals("subjectlist"))
				{
					subjectList.clear();
					subjectList.addAll(WPXML.parseList(parser, "wpobject", "subjectlist", WPCategory.class).getObjectList());
				}
			}
			
			eventType = parser.next();
		}
	}
	
	public AttachmentSettings getAttachmentSettings()
	{
		return attachmentSettings;
	}
	
	public ArrayList<MessageRecipient> getPoolList()
	{
		return poolList;
	}
	
	public ArrayList<MessageRecipient> getProviderList()
	{
		return providerList;
	}
	
	public ArrayList<WPCategory> getSubjectList()
	{
		return subjectList;
	}
}
