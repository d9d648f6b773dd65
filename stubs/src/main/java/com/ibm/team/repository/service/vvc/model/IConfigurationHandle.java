/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IItemHandle;

/**
 * A handle on a configuration, which holds item states.
 */
public interface IConfigurationHandle extends IItemHandle {
}
