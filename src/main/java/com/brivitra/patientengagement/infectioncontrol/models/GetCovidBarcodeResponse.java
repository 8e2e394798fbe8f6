package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The answer of GetCovidBarcode: the health cards' QR code contents (one per card). */
public class GetCovidBarcodeResponse {
    @SerializedName("Barcodes")
    private List<String> _barcodes;

    public List<String> getBarcodes() {
        return _barcodes;
    }
}
