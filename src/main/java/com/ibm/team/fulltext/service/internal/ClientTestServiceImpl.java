/*
 * Test-support service that turns flat string fields into an artifact and hands it to the
 * full-text service for indexing. It can also wipe test entries from the index directory.
 * clearIndex resolves the index folder from the full-text service's index name and deletes only
 * entries whose names contain the client-tests marker. A further method reports whether read
 * permission is enabled, as answered by the context manager service.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.fulltext.common.internal.service.IClientTestService;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.eclipse.core.runtime.Assert;

public class ClientTestServiceImpl extends AbstractService implements IClientTestService {

	@Override
	public void index(String id, String context, String type, String name,
			String description, String meta, String content, String tags,
			String containerMeta, String containerId, String containerType,
			String containerName, String containerDescription, String owner) throws TeamRepositoryException {
		// A malformed id or containerId raises URISyntaxException in toArtifact, which is rethrown
		// wrapped in TeamRepositoryException.
		try {
			IFullTextService fts = getService(IFullTextService.class);
			IInformationArtifact artifact = toArtifact(id, context, type, name, description, meta, content,
					tags, containerMeta, containerId, containerType, containerName, containerDescription, owner);
			fts.index(Arrays.asList(artifact), false);
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The id must parse as a URI. A container reference is built only when containerId is
	 * non-null; otherwise the other container fields are ignored. Context and owner are parsed as
	 * UUIDs only when present, and null content gives a null reader. The modified time is stamped
	 * with the current clock, so each call produces a freshly modified artifact.
	 */
	IInformationArtifact toArtifact(String id,
			String context, String type, String name, String description,
			String meta, String content, String tags, String containerMeta,
			String containerId, String containerType, String containerName,
			String containerDescription, String owner) throws URISyntaxException {
		URIReference ref = new URIReference(name, description, type, new URI(id));
		URIReference container = null;
		if (containerId != null) {
			container = new URIReference(containerName, containerDescription, containerType, new URI(containerId));
		}
		InformationArtifactAdapter artifact = new InformationArtifactAdapter(ref, meta, content != null ? new StringReader(content) : null, tags, containerMeta, container);
		if (context != null) {
			artifact.setContext(UUID.valueOf(context));
		}
		if (owner != null) {
			artifact.setOwner(UUID.valueOf(owner));
		}
		artifact.setModified(System.currentTimeMillis());
		return artifact;
	}

	/**
	 * Deletes the client test entries from the index location.
	 */
	@Override
	public boolean clearIndex() {
		IFullTextService fts = getService(IFullTextService.class);
		String indexName = fts.getFullIndexName();
		String indexPath = IndexConfig.getIndexLocation(null, indexName, true);
		// This assertion stops the method before any deletion if the resolved path does not
		// contain the index name.
		Assert.isTrue(indexPath.contains(indexName), Messages.getString("ClientTestServiceImpl.ERROR_EXPECTED_DIFFERENT_INDEX_LOCATION")); //$NON-NLS-1$
		File file = new File(indexPath);
		File[] listFiles = file.listFiles();
		// listFiles returns null when the path is not a readable directory. In that case nothing
		// is deleted and the method returns true.
		if (listFiles != null) {
			for (File subFile : listFiles) {
				if (subFile.getName().contains("com.ibm.team.fulltext.client.tests")) { //$NON-NLS-1$
					// Stops at the first matching entry that cannot be deleted and returns false.
					// Entries removed before that stay removed.
					if (!deleteFile(subFile)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Deletes depth-first and ignores each child's result. A child that fails leaves its directory
	 * non-empty, so File.delete on that directory returns false and the failure still reaches the
	 * caller.
	 */
	private static boolean deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File subfile : files) {
				deleteFile(subfile);
			}
		}
		return file.delete();
	}

	public boolean isReadPermissionEnabled() throws TeamRepositoryException {
		IContextManagerService contextService = getService(IContextManagerService.class);
		return contextService.isReadPermissionEnabled();
	}

}
