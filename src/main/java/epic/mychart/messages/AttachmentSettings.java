package epic.mychart.messages;

import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Limits and allowed file extensions for message attachments, read from XML.
 */
public class AttachmentSettings implements WPObject
{

	/**
	 * Stays 0 when the tag is missing or its text is not a number.
	 */
	private int maxAllowed;
	private long maxImageSize;
	private long maxVideoSize;
	/**
	 * These lists are final and filled in place by parse. A repeated tag or a second parse appends
	 * to them rather than replacing them.
	 */
	private final List<String> allowedImageExtensions = new ArrayList<String>();
	private final List<String> allowedVideoExtensions = new ArrayList<String>();

	public List<String> getAllowedImageExtensions()
	{
		return allowedImageExtensions;
	}

	public List<String> getAllowedVideoExtensions()
	{
		return allowedVideoExtensions;
	}

	public int getMaxAllowed()
	{
		return maxAllowed;
	}

	public void setMaxAllowed(int maxAllowed)
	{
		this.maxAllowed = maxAllowed;
	}

	public long getMaxImageSize()
	{
		return maxImageSize;
	}

	public void setMaxImageSize(long maxImage)
	{
		this.maxImageSize = maxImage;
	}

	public long getMaxVideoSize()
	{
		return maxVideoSize;
	}

	public void setMaxVideoSize(long maxVideo)
	{
		this.maxVideoSize = maxVideo;
	}

	@Override
	public void parse(XmlPullParser parser, String sectionName)
	    throws XmlPullParserException, IOException
	{
		int eventType;
		eventType = parser.next();
		while (WPXML.checkParseLoop(parser, eventType, sectionName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagname = WPXML.getElementNameWithoutNamespace(parser);

				// Tag names are compared ignoring case.
				if (tagname.equalsIgnoreCase("MaximumAllowed"))
				{
					try
					{
						setMaxAllowed(Integer.parseInt(parser.nextText()));
					}
					catch (NumberFormatException ex)
					{
						// Text that is not a number, such as "10MB", falls back to 0 instead of
						// aborting the parse.
						setMaxAllowed(0);
					}
				}
				else if (tagname.equalsIgnoreCase("MaximumImageSize"))
				{
					try
					{
						setMaxImageSize(Long.parseLong(parser.nextText()));
					}
					catch (NumberFormatException ex)
					{
						setMaxImageSize(0);
					}
				}
				else if (tagname.equalsIgnoreCase("MaximumVideoSize"))
				{
					try
					{
						setMaxVideoSize(Long.parseLong(parser.nextText()));
					}
					catch (NumberFormatException ex)
					{
						setMaxVideoSize(0);
					}
				}
				else if (tagname.equalsIgnoreCase("AllowedImageExtensions"))
				{
					WPXML.parseStringArray(parser, eventType, allowedImageExtensions, "AllowedImageExtensions");

				}
				else if (tagname.equalsIgnoreCase("AllowedVideoExtensions"))
				{
					WPXML.parseStringArray(parser, eventType, allowedVideoExtensions, "AllowedVideoExtensions");
				}
			}
			eventType = parser.next();
		}
	}
}
