/*
 * Organization information for another organization, read from JSON and offered through
 * IOrganizationInfo. isExternal is fixed at true, link type and link status at 0, and the last
 * refresh date at null. Payer name and logo are returned only for payer-only entries; otherwise
 * both getters give null even when the JSON carried them.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CareEverywhereInformation implements IOrganizationInfo {
    @SerializedName("IsPayerOnly")
    public boolean _isPayerOnly;

    @SerializedName("OrganizationId")
    public String _organizationId;

    @SerializedName("OrganizationLogo")
    public String _organizationLogoUrl;

    @SerializedName("OrganizationName")
    public String _organizationName;

    @SerializedName("PayerCvgLogoData")
    public byte[] _payerCvgLogoData;

    @SerializedName("PayerCvgName")
    public String _payerCvgName;


    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public String getLogoUrl() {
        return _organizationLogoUrl;
    }

    @Override
    public String getPayerName() {
        return _isPayerOnly ? _payerCvgName : null;
    }

    @Override
    public byte[] getPayerLogoData() {
        return _isPayerOnly ? _payerCvgLogoData : null;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    /**
     * @return true if this is payer-only information with a payer name and logo data
     */
    public boolean shouldShowPayerInfo() {
        // The checks run in order and stop at the first failure, so a null logo array is never
        // read. An empty array counts as no logo: a payer-only entry with a name but zero bytes
        // returns false.
        return _isPayerOnly &&
                !StringUtils.isNullOrWhiteSpace(_payerCvgName) &&
                _payerCvgLogoData != null &&
                _payerCvgLogoData.length > 0;
    }
}
