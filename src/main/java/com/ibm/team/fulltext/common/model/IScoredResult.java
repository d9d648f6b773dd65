package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;

/**
 * One search result and its score.
 */
public interface IScoredResult {

	long getScore();

	URIReference getResult();
}
