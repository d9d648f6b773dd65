/*
 * Tests cleanUpUnusedVersions, which removes from the index the versioned states that no
 * configuration holds, and does so only when the server is configuration aware. It also tests that
 * a stop request ends a scan early, that the next run scans again from the same start, and that
 * only a completed run moves the start on.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.Handle;
import standin.ServerTestCase;

public class CleanUpUnusedVersionsTest extends ServerTestCase {

	private final UUID item = UUID.generate();

	/**
	 * Resets the flag after each test, since both tests turn it on.
	 */
	@After
	public void notConfigurationAware() {
		server.set("configurationAware", "false");
	}

	/**
	 * Indexes one state of the shared item under a versionable/v/<item>/<state> URI and returns
	 * that URI so results can be compared with it.
	 */
	private String state(UUID state) throws Exception {
		String uri = "versionable/v/" + item.getUuidValue() + "/" + state.getUuidValue();
		index(artifact(uri, "v", "Version", "version"));
		return uri;
	}

	@Test
	public void unreferencedStatesLeaveTheIndex() throws Exception {
		UUID unused = UUID.generate(), used = UUID.generate();
		state(unused);
		String usedUri = state(used);
		// The states get modification times 1 and 2, and only used is placed in a configuration,
		// so unused is the one to remove.
		server.configurations.addState("v", item, unused, 1);
		server.configurations.addState("v", item, used, 2);
		server.configurations.setInConfiguration(UUID.generate(), used, true);

		fts.cleanUpUnusedVersions(); // not configuration aware: nothing happens
		assertEquals(2, fts.find("version", null, null, null).length);

		server.set("configurationAware", "true");
		fts.cleanUpUnusedVersions();
		assertEquals(Arrays.asList(usedUri), uris(fts.find("version", null, null, null)));
	}

	@Test
	public void stopRequestEndsTheScan() throws Exception {
		server.set("configurationAware", "true");
		final UUID first = UUID.generate(), second = UUID.generate();
		state(first);
		String secondUri = state(second);
		final List<Long> froms = new ArrayList<Long>();
		// A one-element array lets the anonymous service reach the index that is created after it.
		final FulltextIndex[] index = new FulltextIndex[1];
		IInternalConfigurationManagementService configurations = new IInternalConfigurationManagementService() {
			public List<IItemHandle> getUnreferencedHandlesByModifiedSince(long from, long until) {
				froms.add(from);
				return new AbstractList<IItemHandle>() {
					public IItemHandle get(int i) {
						if (froms.size() == 1)
							index[0].stopUnusedVersionsCleanUp(); // asked to stop while the first handle is taken
						return new Handle("v", item, i == 0 ? first : second, true);
					}

					public int size() {
						return 2;
					}
				};
			}

			public boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) {
				return null;
			}

			public boolean[] isPrimordialStateInConfigurations(IItemHandle[] items, IConfigurationHandle[] configurations) {
				return null;
			}
		};
		// The removals this index makes show up in fts searches, so the test checks its work
		// through fts.
		index[0] = new FulltextIndex(false, null, null, null, null, server, null, null, configurations);
		index[0].cleanUpUnusedVersions();
		// The first state is gone and the second remains, so the stop took effect after one
		// removal.
		assertEquals(Arrays.asList(secondUri), uris(fts.find("version", null, null, null)));

		// the stopped run is scanned again from the same start; a full run moves the start on
		index[0].cleanUpUnusedVersions();
		// Read right after the second, complete run, this is the start the third run must scan
		// from.
		long fullRunStart = index[0].lastIndexesCleanupStart;
		index[0].cleanUpUnusedVersions();
		assertEquals(0, fts.find("version", null, null, null).length);
		// Two scans from 0 show that the stopped run did not move the start; the third scan begins
		// at the complete run's start and removes the second state.
		assertEquals(Arrays.asList(0L, 0L, fullRunStart), froms);
	}
}
