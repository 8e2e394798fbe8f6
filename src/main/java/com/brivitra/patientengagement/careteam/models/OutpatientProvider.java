package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A provider of the patient's outpatient care team, as GetOutpatientProviders sends it: who they are, their role,
 * whether the patient hid them, and what the patient can do with them (schedule, message, read their details).
 */
public class OutpatientProvider implements ListableProvider, Parcelable {
    @SerializedName("ID")
    private String id;
    @SerializedName("IsIDEncrypted")
    private boolean idEncrypted;
    @SerializedName("ProviderID")
    private String providerID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Role")
    private String role;
    @SerializedName("PhotoURL")
    private String photoUrl;
    @SerializedName("IsPCP")
    private boolean pcp;
    @SerializedName("IsActive")
    private boolean active = true;
    @SerializedName("CareTeamStatus")
    private ProviderCareTeamStatus careTeamStatus = ProviderCareTeamStatus.NoStatus;
    /** The date of the patient's last visit with the provider (server format), or null. */
    @SerializedName("LastVisitDate")
    private String lastVisitDate;
    @SerializedName("CanDirectSchedule")
    private boolean directSchedule;
    @SerializedName("IsMessagingEnabled")
    private boolean messagingEnabled;
    /** The provider's own page, when the organization has one. */
    @SerializedName("URL")
    private String url;
    /** The organization the provider belongs to, for a provider of a linked organization. */
    @SerializedName("Organization")
    private PEOrganizationInfo organization;

    public static final Creator<OutpatientProvider> CREATOR = new Creator<OutpatientProvider>() {
        @Override
        public OutpatientProvider createFromParcel(Parcel in) {
            return new OutpatientProvider(in);
        }

        @Override
        public OutpatientProvider[] newArray(int size) {
            return new OutpatientProvider[size];
        }
    };

    public OutpatientProvider() {
    }

    private OutpatientProvider(Parcel in) {
        id = in.readString();
        idEncrypted = in.readInt() == 1;
        providerID = in.readString();
        name = in.readString();
        role = in.readString();
        photoUrl = in.readString();
        pcp = in.readInt() == 1;
        active = in.readInt() == 1;
        careTeamStatus = ProviderCareTeamStatus.values()[in.readInt()];
        lastVisitDate = in.readString();
        directSchedule = in.readInt() == 1;
        messagingEnabled = in.readInt() == 1;
        url = in.readString();
        organization = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(idEncrypted ? 1 : 0);
        dest.writeString(providerID);
        dest.writeString(name);
        dest.writeString(role);
        dest.writeString(photoUrl);
        dest.writeInt(pcp ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(careTeamStatus.ordinal());
        dest.writeString(lastVisitDate);
        dest.writeInt(directSchedule ? 1 : 0);
        dest.writeInt(messagingEnabled ? 1 : 0);
        dest.writeString(url);
        dest.writeParcelable(organization, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The provider's id as the web pages know it (encrypted when {@link #isIdEncrypted()}). */
    public String getId() {
        return id;
    }

    public boolean isIdEncrypted() {
        return idEncrypted;
    }

    @Override
    public String getProviderID() {
        return providerID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRoleText(Context context) {
        return role;
    }

    /** The primary care provider is pinned at the top of the list. */
    @Override
    public boolean isFeatured() {
        return pcp;
    }

    @Override
    public String getImageURL() {
        return photoUrl;
    }

    /** Whether the provider still sees the patient; inactive members show only when asked for. */
    public boolean isActive() {
        return active;
    }

    public String getLastVisitDate() {
        return lastVisitDate;
    }

    /** The provider with all its details (the list already holds them). */
    public OutpatientProvider getDetailedProvider() {
        return this;
    }

    public boolean canDirectSchedule() {
        return directSchedule;
    }

    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasOrganization() {
        return organization != null;
    }

    public PEOrganizationInfo getOrganization() {
        return organization;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organization;
    }

    public ProviderCareTeamStatus getCareTeamStatus() {
        return careTeamStatus;
    }

    public void setCareTeamStatus(ProviderCareTeamStatus careTeamStatus) {
        this.careTeamStatus = careTeamStatus;
    }

    /** The provider as the recipient of a message. */
    public IMessagingComponentAPI.IMessageProvider getMessageProvider() {
        return new IMessagingComponentAPI.IMessageProvider() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public boolean isIdEncrypted() {
                return idEncrypted;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getPhotoUrl() {
                return photoUrl;
            }

            @Override
            public boolean isPcp() {
                return pcp;
            }

            @Override
            public String getPcpType() {
                return pcp ? role : null;
            }

            @Override
            public Date getOutOfContactEndDate() {
                return null;
            }

            @Override
            public IOrganizationInfo getPEOrganizationForMessage() {
                return organization != null ? organization : new PEOrganizationInfo();
            }
        };
    }
}
