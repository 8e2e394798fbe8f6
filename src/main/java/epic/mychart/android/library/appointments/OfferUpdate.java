package epic.mychart.android.library.appointments;

import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message that contains the data needed to:
 * <ol>
 *     <li>Display an appropriate response message to the user.</li>
 *     <li>Update the relevant Offer on the client.</li>
 * </ol>
 */
public class OfferUpdate implements Parcelable
{
    public RespondToOfferResponse response;
    public Offer offer;
    public String appointmentCsn;

    public OfferUpdate()
    {
    }

    public OfferUpdate(Parcel in)
    {
        // Read order must match writeToParcel: response, offer, appointmentCsn. writeParcelable and
        // readParcelable carry null, so any of the three may be null after unparcelling.
        response = in.readParcelable(RespondToOfferResponse.class.getClassLoader());
        offer = in.readParcelable(Offer.class.getClassLoader());
        appointmentCsn = in.readString();
    }

    public static final Parcelable.Creator<OfferUpdate> CREATOR
            = new Parcelable.Creator<OfferUpdate>()
    {
        public OfferUpdate createFromParcel(Parcel in)
        {
            return new OfferUpdate(in);
        }

        public OfferUpdate[] newArray(int size)
        {
            return new OfferUpdate[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(response, flags);
        out.writeParcelable(offer, flags);
        out.writeString(appointmentCsn);
    }
}
