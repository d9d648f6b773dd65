/*
 * Helpers shared by the search tests for building ids and contained artifacts.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;

import java.io.StringReader;
import java.net.URI;

import standin.ServerTestCase;

/**
 * Artifact ids and contained artifacts for the search tests.
 */
public abstract class SearchTestCase extends ServerTestCase {

	/**
	 * For example, id("doc", 1) gives itemOid/doc/00000000-0000-0000-0000-000000000001, with n
	 * zero-padded to 12 digits.
	 */
	protected static String id(String type, int n) {
		return String.format("itemOid/%s/00000000-0000-0000-0000-%012d", type, n);
	}

	/**
	 * Builds an artifact whose own reference has type type and whose container reference has
	 * containerType. The artifact and container URIs are built from the two ids.
	 */
	protected static InformationArtifactAdapter contained(String id, String type, String content, String containerId, String containerType) {
		return new InformationArtifactAdapter(new URIReference("n", "n", type, URI.create(id)), null, new StringReader(content), null, null,
				new URIReference("c", "c", containerType, URI.create(containerId)));
	}
}
