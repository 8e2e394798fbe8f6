/*
 * Holds one visit's vital signs as display strings, filled from a Vitals XML element or from a
 * Parcel. parse maps each known child element to its field. writeToParcel and the Parcel
 * constructor handle the seven fields in the same order, so they must change together.
 */
package epic.mychart.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vitals implements WPParcelable
{
	/**
	 * Fields start empty rather than null, so hasData can call length on a newly built or
	 * XML-parsed instance when an element is absent.
	 */
	private String bloodPressure = "";
	private String height = "";
	private String pulse = "";
	private String respiration = "";
	private String temperature = "";
	private String temperatureSource = "";
	private String weight = "";

	// BloodPressure
	public void setBloodPressure(final String bloodPressure) { this.bloodPressure = bloodPressure; }
	public String getBloodPressure() { return bloodPressure; }

	// Height
	public void setHeight(final String height) { this.height = height; }
	public String getHeight() { return height; }

	// Pulse
	public void setPulse(final String pulse) { this.pulse = pulse; }
	public String getPulse() { return pulse; }

	// Respiration
	public void setRespiration(final String respiration) { this.respiration = respiration; }
	public String getRespiration() { return respiration; }

	// Temperature
	public void setTemperature(final String temperature) { this.temperature = temperature; }
	public String getTemperature() { return temperature; }

	// TemperatureSource
	public void setTemperatureSource(final String temperatureSource) { this.temperatureSource = temperatureSource; }
	public String getTemperatureSource() { return temperatureSource; }

	// Weight
	public void setWeight(final String weight) { this.weight = weight; }
	public String getWeight() { return weight; }



	public boolean hasData()
	{
		// True when any displayed value is non-empty; temperatureSource on its own does not count.
		return  (bloodPressure.length() > 0 || height.length() > 0 || pulse.length() > 0 || respiration.length() > 0 ||
				temperature.length() > 0 || weight.length() > 0);
	}

	public Vitals() { }

	public Vitals(final Parcel in)
	{
		// The read order must match writeToParcel field by field.
		bloodPressure = in.readString();
		height = in.readString();
		pulse = in.readString();
		respiration = in.readString();
		temperature = in.readString();
		temperatureSource = in.readString();
		weight = in.readString();
	}

	@Override
	public void parse(final XmlPullParser parser, final String startTag) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (WPXML.checkParseLoop(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				final String nodeName = WPXML.getElementNameWithoutNamespace(parser);
				if (nodeName.equalsIgnoreCase("BloodPressure"))
					setBloodPressure(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Height"))
					setHeight(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Pulse"))
					setPulse(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Resp"))
					setRespiration(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Temperature"))
					setTemperature(parser.nextText());
				else if (nodeName.equalsIgnoreCase("TemperatureSource"))
					setTemperatureSource(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Weight"))
					setWeight(parser.nextText());
			}
			// Advances past the element just read; nextText leaves the parser on that element's
			// end tag.
			eventType = parser.next();
		}
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(bloodPressure);
		dest.writeString(height);
		dest.writeString(pulse);
		dest.writeString(respiration);
		dest.writeString(temperature);
		dest.writeString(temperatureSource);
		dest.writeString(weight);
	}

	/**
	 * Lets Parcel and readParcelable rebuild a Vitals through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>()
	{
		@Override
		public Vitals createFromParcel(final Parcel source)
		{
			return new Vitals(source);
		}

		@Override
		public Vitals[] newArray(final int size)
		{
			return new Vitals[size];
		}
	};
}
