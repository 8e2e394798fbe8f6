package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Versioned service namespaces; the suffix is appended to the Interconnect base URL.
 */
public enum MyChartNamespace {
    Namespace_2025("_2025"),
    Namespace_2026("_2026");

    private final String nameSpaceSuffix;

    MyChartNamespace(String nameSpaceSuffix) {
        this.nameSpaceSuffix = nameSpaceSuffix;
    }

    public String getNameSpaceSuffix() {
        return nameSpaceSuffix;
    }
}
