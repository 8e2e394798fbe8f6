package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The answer of GetCovidBarcode: the health cards' QR codes (one per card), as images (base64 PNG) when the request asks the organization to generate them (ShouldGenerateBarcodes). */
public class GetCovidBarcodeResponse {
    @SerializedName("Barcodes")
    private List<String> _barcodes;

    public List<String> getBarcodes() {
        return _barcodes;
    }
}
