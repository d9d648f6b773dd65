/*
 * Hands out empty search result objects through one shared instance, since both result classes
 * have package-private constructors.
 */
package com.ibm.team.fulltext.common.internal.result;

/**
 * Creates the result objects of a search.
 */
public class ResultFactory {

	public static final ResultFactory eINSTANCE = new ResultFactory();

	private ResultFactory() {
	}

	public ScoredResultDTO createScoredResultDTO() {
		return new ScoredResultDTO();
	}

	public URIReferenceDTO createURIReferenceDTO() {
		return new URIReferenceDTO();
	}
}
