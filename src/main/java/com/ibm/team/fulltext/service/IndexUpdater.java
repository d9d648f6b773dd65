package com.ibm.team.fulltext.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;

/**
 * Allows {@link IIndexingParticipant} instances to add or delete artifacts from
 * the index.
 */
public interface IndexUpdater {

	/**
	 * Update the given artifact in the index.
	 * 
	 * @param artifact the artifact to update
	 */
	public void update(IInformationArtifact artifact);

	/**
	 * Delete the artifact with the given ID from the index.
	 * 
	 * @param artifactId the ID of the artifact to delete
	 * @param containerId the container ID of the artifact to delete
	 */
	public void delete(URIReference artifactId, URIReference containerId);
}
