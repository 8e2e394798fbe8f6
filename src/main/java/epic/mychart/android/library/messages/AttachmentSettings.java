/*
 * Holds the server's limits for message attachments: how many may be attached, size caps for
 * images, videos and documents, and the allowed extensions for each kind. parse fills the fields
 * from XML, and the Parcel constructor and writeToParcel carry them between Android components.
 * The query methods answer whether a media kind is allowed at all, or whether a given extension
 * is. All three extension checks share one helper, so they follow the same matching rules.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachmentSettings implements IParcelable
{
	/**
	 * Android uses this creator to rebuild settings from a Parcel through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<AttachmentSettings> CREATOR = new Parcelable.Creator<AttachmentSettings>()
	{
		public AttachmentSettings createFromParcel(Parcel source)
		{
			return new AttachmentSettings(source);
		}

		public AttachmentSettings[] newArray(int size)
		{
			return new AttachmentSettings[size];
		}
	};

	private int maxAllowed;
	private long maxImageSize;
	private long maxVideoSize;
	/**
	 * The largest document (such as a PDF), in kilobytes.
	 */
	private long maxFileSizeKb;
	/**
	 * The three extension lists are final and are filled in place by parse and the Parcel
	 * constructor. The getters return these same lists, so any change a caller makes to a returned
	 * list changes the settings.
	 */
	private final List<String> allowedImageExtensions = new ArrayList<String>();
	private final List<String> allowedVideoExtensions = new ArrayList<String>();
	private final List<String> allowedFileExtensions = new ArrayList<String>();

	public AttachmentSettings()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with the document size limit
	 * placed between the video and document extension lists. Changing one order without the other
	 * makes every later field read the wrong data.
	 */
	private AttachmentSettings(Parcel source)
	{
		maxAllowed = source.readInt();
		maxImageSize = source.readLong();
		maxVideoSize = source.readLong();
		source.readStringList(allowedImageExtensions);
		source.readStringList(allowedVideoExtensions);
		maxFileSizeKb = source.readLong();
		source.readStringList(allowedFileExtensions);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(maxAllowed);
		dest.writeLong(maxImageSize);
		dest.writeLong(maxVideoSize);
		dest.writeStringList(allowedImageExtensions);
		dest.writeStringList(allowedVideoExtensions);
		dest.writeLong(maxFileSizeKb);
		dest.writeStringList(allowedFileExtensions);
	}

	/**
	 * Images can be attached when the server allows at least one image extension.
	 */
	public boolean allowsImages()
	{
		return !allowedImageExtensions.isEmpty();
	}

	public boolean allowsVideos()
	{
		return !allowedVideoExtensions.isEmpty();
	}

	public boolean isImageExtensionAllowed(String extension)
	{
		return isExtensionIn(extension, allowedImageExtensions);
	}

	public boolean isVideoExtensionAllowed(String extension)
	{
		return isExtensionIn(extension, allowedVideoExtensions);
	}

	/**
	 * Whether a document of this type (such as "pdf") can be attached.
	 */
	public boolean isFileTypeAllowed(String extension)
	{
		return isExtensionIn(extension, allowedFileExtensions);
	}

	public long getMaxFileSizeKb()
	{
		return maxFileSizeKb;
	}

	/**
	 * Extensions are compared ignoring case and a leading dot.
	 */
	private static boolean isExtensionIn(String extension, List<String> allowed)
	{
		// A null extension is never allowed, whatever the list holds.
		if (extension == null)
		{
			return false;
		}
		// Example: ".JPG" checked against an allowed "jpg" is stripped to "JPG", then both sides
		// lowercase to "jpg" and match.
		String wanted = extension.startsWith(".") ? extension.substring(1) : extension;
		for (String candidate : allowed)
		{
			String name = candidate.startsWith(".") ? candidate.substring(1) : candidate;
			if (name.toLowerCase(Locale.US).equals(wanted.toLowerCase(Locale.US)))
			{
				return true;
			}
		}
		return false;
	}

	public List<String> getImageExtensions()
	{
		return allowedImageExtensions;
	}

	public List<String> getVideoExtensions()
	{
		return allowedVideoExtensions;
	}

	public int getMaxAttachments()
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
		while (XmlUtils.isInsideElement(parser, eventType, sectionName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagname = XmlUtils.getLocalName(parser);

				// Tag names are compared ignoring case, and any element not named below is skipped
				// by the loop.
				if (tagname.equalsIgnoreCase("MaximumAllowed"))
				{
					try
					{
						setMaxAllowed(Integer.parseInt(parser.nextText()));
					}
					catch (NumberFormatException ex)
					{
						// Text that is not a whole number, including an empty element, sets the
						// limit to zero instead of aborting the whole parse; the other numeric
						// limits below follow the same rule.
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
					// The final field itself is passed, so the extensions read here go straight
					// into the list that allowsImages and isImageExtensionAllowed consult.
					XmlUtils.readStrings(parser, eventType, allowedImageExtensions, "AllowedImageExtensions");

				}
				else if (tagname.equalsIgnoreCase("AllowedVideoExtensions"))
				{
					XmlUtils.readStrings(parser, eventType, allowedVideoExtensions, "AllowedVideoExtensions");
				}
				else if (tagname.equalsIgnoreCase("AllowedFileExtensions"))
				{
					XmlUtils.readStrings(parser, eventType, allowedFileExtensions, "AllowedFileExtensions");
				}
				else if (tagname.equalsIgnoreCase("MaximumFileSize"))
				{
					try
					{
						// This value goes straight into the field with no setter, and it falls
						// back to zero in the same way as the other limits.
						maxFileSizeKb = Long.parseLong(parser.nextText());
					}
					catch (NumberFormatException ex)
					{
						maxFileSizeKb = 0;
					}
				}
			}
			eventType = parser.next();
		}
	}
}
