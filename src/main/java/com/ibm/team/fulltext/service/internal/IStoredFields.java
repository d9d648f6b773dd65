/*
 * Names of stored fields that describe an artifact and its container. None of them is a field name
 * that DelegatingAnalyzer.tokenStream accepts, so passing one there throws
 * UnsupportedOperationException.
 */
package com.ibm.team.fulltext.service.internal;

public interface IStoredFields
{
    public final static String ARTIFACT_NAME="_artifactName";
    public final static String ARTIFACT_DETAILS="_artifactDetails";
    public final static String ARTIFACT_TYPE="_artifactType";
    public final static String ARTIFACT_CONTEXT="_context";
    public final static String CONTAINER_ID="_containerId";
    public final static String CONTAINER_CONTEXT="_containerContext";
    public final static String CONTAINER_TYPE="_containerType";
    public final static String CONTAINER_NAME="_containerName";
    public final static String CONTAINER_DETAILS="_containerDetails";

}
