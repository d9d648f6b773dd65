/*
 * Token type ids. WORD is the fallback type of ArtifactToken, and CamelCaseFilter tags its
 * whole-word, acronym and part tokens with the other three through getId.
 */
package com.ibm.team.fulltext.service.internal;

public enum StandardTokenTypes {

    WORD("word"), //$NON-NLS-1$
    ACRONYM("<com.ibm.team.fulltext.ACRONYM>"), //$NON-NLS-1$
    CAMELCASE("<com.ibm.team.fulltext.CAMELCASE>"), //$NON-NLS-1$
    CAMELCASE_PART("<com.ibm.team.fulltext.CAMELCASE_PART>"); //$NON-NLS-1$

    private String fValue;

    private StandardTokenTypes(String value) {
        fValue = value;
    }

    public String getId() {
        return fValue;
    }

}
