/*
 * Checks the repository's index location and reports any problems into the given diagnostic
 * result. The index name is the repository root item's UUID. IndexConfig supplies both the
 * location message and the problem flag whose bits choose between an error and a warning.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.jfs.indexing.common.IDiagnosticResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.apache.log4j.Logger;

public class FullTextDiagnosticService extends AbstractService implements
		IFullTextDiagnosticService {

	@Override
	public void diagnose(IDiagnosticResult result) {
		String indexName = getFullIndexName();
		String location = IndexConfig.diagnoseLocation(indexName);
		int flag = IndexConfig.getLocationProblemFlag();
		// bit 1 is reported as an error, bits 2 and 4 as warnings
		if ((flag & 1) != 0) {
			result.error(location);
		}
		// Mask 6 covers bits 2 and 4. For example, flag 5 reports the same location text as both
		// an error and a warning, while flag 4 reports only a warning.
		if ((flag & 6) != 0) {
			result.warn(location);
		}
	}

	/**
	 * @return {@link String} the full index name for the repository
	 */
	public String getFullIndexName() {
        // If the repository root cannot be read, the error is logged and an empty string is
        // returned. diagnose passes that string on unchanged.
        try {
            IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
            String fullIndexName = repoItemService.getRepositoryRoot().getItemId().getUuidValue();
            return fullIndexName;
        } catch (TeamRepositoryException e) {
            Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
        }
        return ""; //$NON-NLS-1$
    }
}
