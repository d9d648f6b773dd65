/*
 * Supplies default participant behaviour: both lookups return null, and updateIndex pulls the
 * modified artifacts and deleted references for a time frame and pushes them to the given updater.
 * Subclasses override the lookups, and resolve is left to them.
 */
package com.ibm.team.fulltext.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.Collection;

/**
 * Standard implementation of an indexing participant.
 */
public abstract class AbstractIndexingParticipant extends AbstractService implements IIndexingParticipant {

	public Collection<URIReference> getDeletedArtifactReferences(long start, long end) throws TeamRepositoryException {
		return null;
	}

	public Collection<IInformationArtifact> getModifiedArtifacts(long start, long end) throws TeamRepositoryException {
		return null;
	}

	/**
	 * Skips a null collection. Updates run before deletes, so an artifact reported as both
	 * modified and deleted ends up removed. Each delete passes a null container ID.
	 */
	public void updateIndex(long start, long end, IndexUpdater index) throws TeamRepositoryException {
		Collection<IInformationArtifact> newArtifacts = getModifiedArtifacts(start, end);
		if (newArtifacts != null) {
			for (IInformationArtifact artifact : newArtifacts) {
				index.update(artifact);
			}
		}
		Collection<URIReference> deletedArtifacts = getDeletedArtifactReferences(start, end);
		if (deletedArtifacts != null) {
			for (URIReference uriReference : deletedArtifacts) {
				index.delete(uriReference, null);
			}
		}
	}
}
