package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Kinds of token a user holds; each gives the prefix of the Authorization header it is sent with.
 */
public enum TokenType {
    Default("MyChart "),
    MyChart("MyChart "),
    MyChartLegacyTicket("MyChart "),
    OAuth2("Bearer ");

    private final String authHeaderPrefix;

    TokenType(String authHeaderPrefix) {
        this.authHeaderPrefix = authHeaderPrefix;
    }

    public String getAuthHeaderPrefix() {
        return authHeaderPrefix;
    }
}
