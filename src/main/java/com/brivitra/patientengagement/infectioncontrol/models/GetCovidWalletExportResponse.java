package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** The answer of GetCovidWalletExport: the link that hands the health cards to the wallet app. */
public class GetCovidWalletExportResponse {
    @SerializedName("WalletUrl")
    private String _walletUrl;

    public String getWalletUrl() {
        return _walletUrl;
    }
}
