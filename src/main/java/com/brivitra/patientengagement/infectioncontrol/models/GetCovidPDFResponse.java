/*
 * Gson-mapped reply that holds the PDF's generation state, read through getPdfInfo.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** The answer of GetCovidPDF. */
public class GetCovidPDFResponse {
    @SerializedName("PdfInfo")
    private CovidPdfInfo _pdfInfo;

    public CovidPdfInfo getPdfInfo() {
        return _pdfInfo;
    }
}
