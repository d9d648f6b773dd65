/*
 * Holds one search result as plain fields filled through setters, and turns the stored reference
 * into a URIReference on demand.
 */
package com.ibm.team.fulltext.common.internal.result;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IScoredResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A search result: the artifact found, its score and the containers it is shown in.
 */
public class ScoredResultDTO implements IScoredResult {

	private long fScore;
	private URIReferenceDTO fResultValue;
	/**
	 * Final and returned directly by getContainerValues, so callers add containers to this list
	 * itself; it starts empty.
	 */
	private final List<URIReferenceDTO> fContainerValues = new ArrayList<URIReferenceDTO>();

	ScoredResultDTO() {
	}

	public long getScore() {
		return fScore;
	}

	public void setScore(long score) {
		fScore = score;
	}

	public URIReferenceDTO getResultValue() {
		return fResultValue;
	}

	public void setResultValue(URIReferenceDTO resultValue) {
		fResultValue = resultValue;
	}

	public List<URIReferenceDTO> getContainerValues() {
		return fContainerValues;
	}

	/**
	 * Builds a new URIReference on every call; setResultValue must come first, since a null result
	 * value throws here, and the URI string must parse or URI.create throws
	 * IllegalArgumentException.
	 */
	public URIReference getResult() {
		return new URIReference(fResultValue.getName(), fResultValue.getDetails(), fResultValue.getTypeVal(), URI.create(fResultValue.getUriVal()));
	}
}
