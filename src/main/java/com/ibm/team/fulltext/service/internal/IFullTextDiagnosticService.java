package com.ibm.team.fulltext.service.internal;

import com.ibm.team.jfs.indexing.common.IDiagnosticResult;

/**
 * Server side service to perform diagnostics on the fulltext index.
 *
 */
public interface IFullTextDiagnosticService {

    /**
     * Contribute the full text diagnostic information to the specified result
     * 
     * @param result The result to contribute information.
     */
	void diagnose(IDiagnosticResult result);

}
