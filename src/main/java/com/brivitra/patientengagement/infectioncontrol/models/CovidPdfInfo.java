package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's state of a status PDF: still being generated, or generated as the document named by its id.
 */
public class CovidPdfInfo implements Serializable {

    public enum PdfStatus {
        GeneratingDocument,
        DocumentGenerated,
        GenerationFailed
    }

    @SerializedName("Status")
    private PdfStatus _status;

    @SerializedName("DocumentID")
    private String _documentId;

    public PdfStatus getStatus() {
        return _status;
    }

    public String getDocumentId() {
        return _documentId;
    }
}
