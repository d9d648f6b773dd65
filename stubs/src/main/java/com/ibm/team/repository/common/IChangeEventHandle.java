/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

/**
 * A handle on a saved change event.
 */
public interface IChangeEventHandle extends IItemHandle {
}
