/*
 * Reads a preferred-pharmacy configuration block from XML and exposes it through getters and
 * setters. parse steps through events until the section named by its caller closes. It matches
 * child element names without regard to case, stores each known value and steps over unknown
 * elements. Pharmacy entries are handed to a list reader, and mailing address lines are joined
 * into one string. After parse the pharmacy list is never null, even when its element was absent.
 */
package epic.mychart.android.library.medications;

import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds configuration for preferred pharmacies
 */
public class PreferredPharmaciesResponse implements XmlDeserializable
{
	private ArrayList<Pharmacy> preferredPharmacies;

	private String mailingAddress;

	/**
	 * This flag and includeOwningPharmacy both start as true, so they stay on unless the XML
	 * supplies a value; an element whose text is anything but "true" (ignoring case), including
	 * empty text, turns them off.
	 */
	private boolean allowFreeTextPharmacy = true;    // Enables an option to enter in a free text pharmacy
	private boolean includeOwningPharmacy = true;    // Enables an option to list the "Owning Pharmacy" in the list of pharmacies
	private boolean integratedOnly;
	private boolean preferredOnly;
	private String deliveryText;

	@Override
	public void parse(XmlPullParser parser, String sectionName) throws XmlPullParserException, IOException
	{
		int eventType;
		eventType = parser.next();

		while(XmlUtils.isInsideElement(parser, eventType, sectionName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				// Lowercasing with Locale.US makes the matches below case-insensitive and keeps
				// them stable whatever the device's default locale is.
				String curNode = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

				if (curNode.equals("allowfreetextpharmacy"))
				{
					setAllowFreeTextPharmacy(Boolean.parseBoolean(parser.nextText()));
				}
				else if (curNode.equals("includeowningpharmacy"))
				{
					setIncludeOwningPharmacy(Boolean.parseBoolean(parser.nextText()));
				}
				else if (curNode.equals("integratedonly"))
				{
					setIntegratedOnly(Boolean.parseBoolean(parser.nextText()));
				}
				else if (curNode.equals("preferredonly"))
				{
					preferredOnly = Boolean.parseBoolean(parser.nextText());
				}
				else if (curNode.equals("deliverytext"))
				{
					deliveryText = parser.nextText();
				}
				else if (curNode.equals("preferredpharmacies"))
				{
					// Parse the list of preferred pharmacies
					preferredPharmacies = XmlUtils.readObject(parser, "Pharmacy", "PreferredPharmacies", Pharmacy.class).getItems();
				}
				else if (curNode.equals("mailingaddress"))
				{
					// Parse the mailing address lines and join them into one string
					ArrayList<String> addressComponents = new ArrayList<String>();
					XmlUtils.readStrings(parser, eventType, addressComponents, "MailingAddress");
					// Each collected line becomes one row of the result: lines "A" and "B" give
					// "A\nB", and no lines give an empty string.
					mailingAddress = TextUtils.join("\n", addressComponents);
				}
			}

			eventType = parser.next();
		}

		// Instantiate the list if it didn't exist.
		if (this.preferredPharmacies == null)
		{
			// This lets callers of getPharmacies iterate without a null check; capacity zero
			// reserves no space for a list that stays empty.
			this.preferredPharmacies = new ArrayList<Pharmacy>(0);
		}
	}

	public boolean isAllowFreeText()
	{
		return allowFreeTextPharmacy;
	}

	public void setAllowFreeTextPharmacy(boolean allowFreeTextPharmacy)
	{
		this.allowFreeTextPharmacy = allowFreeTextPharmacy;
	}

	/**
	 * Reports the includeOwningPharmacy flag, which the XML element "IncludeOwningPharmacy" sets.
	 */
	public boolean isFillPharmaciesIncluded()
	{
		return includeOwningPharmacy;
	}

	public void setIncludeOwningPharmacy(boolean includeOwningPharmacy)
	{
		this.includeOwningPharmacy = includeOwningPharmacy;
	}

	public boolean isIntegratedOnly()
	{
		return integratedOnly;
	}

	public void setIntegratedOnly(boolean integratedOnly)
	{
		this.integratedOnly = integratedOnly;
	}

	public ArrayList<Pharmacy> getPharmacies()
	{
		return preferredPharmacies;
	}

	public void setPreferredPharmacies(ArrayList<Pharmacy> preferredPharmacies)
	{
		this.preferredPharmacies = preferredPharmacies;
	}

	public boolean isPreferredOnly()
	{
		return preferredOnly;
	}

	public String getDeliveryText()
	{
		return deliveryText;
	}

	public String getMailingAddress()
	{
		return mailingAddress;
	}

	public void setMailingAddress(String mailingAddress)
	{
		this.mailingAddress = mailingAddress;
	}

}
