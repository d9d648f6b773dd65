package com.ibm.team.fulltext.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;

/**
 * Implemented by services that want to participate in the index mechanism.
 */
public interface IIndexingParticipant {

	/**
	 * The given artifact IDs are resolved against the artifacts that this
	 * participant handles.
	 * 
	 * @param uris the IDs to resolve
	 * @return the resolved artifacts
	 * @throws TeamRepositoryException
	 */
	public Collection<IInformationArtifact> resolve(Collection<URIReference> uris) throws TeamRepositoryException;

	/**
	 * Returns references of the artifact that were deleted during the given
	 * time frame.
	 * 
	 * @param start the start of the time frame
	 * @param end the end of the time frame
	 * @return the references of deleted artifacts
	 * @throws TeamRepositoryException
	 */
	public Collection<URIReference> getDeletedArtifactReferences(long start, long end)
			throws TeamRepositoryException;

	/**
	 * Returns artifacts that were modified in the given time frame.
	 * 
	 * @param start the start of the time frame
	 * @param end the end of the time frame
	 * @return the modified artifacts
	 * @throws TeamRepositoryException
	 */
	public Collection<IInformationArtifact> getModifiedArtifacts(long start, long end)
			throws TeamRepositoryException;

	/**
	 * Solicits the participant to bring the index up to date. Any new artifacts
	 * should be added, modified artifacts should be updated and deleted
	 * artifacts should be removed.<br/>
	 * Deletion and insertion of artifacts can be achieved with the given
	 * {@link IndexUpdater} instance.
	 * 
	 * @param start the start of the time frame
	 * @param end the end of the time frame
	 * @param updater the updater instance for index modifications
	 * @throws TeamRepositoryException
	 */
	public void updateIndex(long start, long end, IndexUpdater updater) throws TeamRepositoryException;
}
