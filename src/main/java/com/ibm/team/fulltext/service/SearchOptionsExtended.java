/*
 * Extends the full-text search options with a public, mutable array of configuration handles.
 */
package com.ibm.team.fulltext.service;

import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

public class SearchOptionsExtended extends IFullTextService.SearchOptions {
	public IConfigurationHandle[] vvcConfigurations;
}
