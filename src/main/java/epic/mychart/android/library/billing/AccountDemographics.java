package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class for containing bill account demographics.
 */
public class AccountDemographics implements IParcelable
{
	/**
	 * All fields stay null after parse, since parse reads nothing.
	 */
	private String name;
	/**
	 * Only the Parcel constructor assigns this list, so a default-constructed instance writes a
	 * null list.
	 */
	@SuppressWarnings("unused")
	private List contacts;
	private String address;
	private String phone;

	/**
	 * Default Constructor.
	 */
	public AccountDemographics()
	{

	}

	/**
	 * Parcel based constructor.
	 */
	public AccountDemographics(Parcel source)
	{
		// The read order is name, address, phone, then contacts, and must match writeToParcel.
		this.setName(source.readString());
		this.setAddress(source.readString());
		this.setPhone(source.readString());
		contacts = new ArrayList();
		source.readStringList(contacts);
	}

	/**
	 * Sets the account address for these demographics.
	 * @param Address
	 */
	public void setAddress(String Address) {
		this.address = Address;
	}

	/**
	 * Sets the name used for these account demographics.
	 * @param Name
	 */
	public void setName(String Name) {
		this.name = Name;
	}

	/**
	 * Sets the phone number associated with these account demographics.
	 * @param PhoneNumber
	 */
	public void setPhone(String PhoneNumber) {
		this.phone = PhoneNumber;
	}

	//region XML Parsing

	@Override
	public void parse(XmlPullParser xmlParser, String parentTag) {

	}

	//endregion

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor.
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(phone);
		dest.writeList(contacts);
	}

	/**
	 * Used to regenerate the AccountDemographics object.
	 */
	public static final Parcelable.Creator<AccountDemographics> CREATOR
			= new Parcelable.Creator<AccountDemographics>() {
		public AccountDemographics createFromParcel(Parcel in) {
			return new AccountDemographics(in);
		}

		public AccountDemographics[] newArray(int size) {
			return new AccountDemographics[size];
		}
	};
}
