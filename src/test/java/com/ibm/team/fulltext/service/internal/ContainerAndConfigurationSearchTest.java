/*
 * Tests container search, which keeps artifacts contained in the given container URIs and, if a
 * scope is given, of those types. Also tests configuration search, which keeps versioned artifacts
 * only when a given configuration holds the state their URI names.
 */
package com.ibm.team.fulltext.service.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchOptions;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchType;
import com.ibm.team.fulltext.service.SearchOptionsExtended;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.URI;
import java.util.HashSet;

import org.junit.Test;

import standin.Handle;

/**
 * Search by container, and search within configurations.
 */
public class ContainerAndConfigurationSearchTest extends SearchTestCase {

	@Test
	public void findsTheDocumentsOfTheGivenContainers() throws Exception {
		index(contained(id("task", 1), "task", "red apple", id("project", 8), "project"),
				contained(id("task", 2), "task", "green pear", id("project", 9), "project"), artifact(id("task", 3), "task", "T", "red apple"));
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND_BY_CONTAINER_REFERENCE;
		// Only the URI of the container reference is set; the task in project 9 and the task with
		// no container are left out.
		options.containerReferences = new URIReference[] { new URIReference(null, null, null, URI.create(id("project", 8))) };
		options.searchScope = new String[] { "task" };
		assertEquals(asList(id("task", 1)), uris(fts.search(options)));
		// With both projects and no scope, both contained tasks are found, compared as sets so
		// that order does not matter.
		options.containerReferences = new URIReference[] { options.containerReferences[0], new URIReference(null, null, null, URI.create(id("project", 9))) };
		options.searchScope = null;
		assertEquals(new HashSet<String>(asList(id("task", 1), id("task", 2))), new HashSet<String>(uris(fts.search(options))));
		// An empty container list finds nothing.
		options.containerReferences = new URIReference[0];
		assertEquals(0, fts.search(options).length);
		// After these three searches, the search-time counter for type task shows a count of 1.
		assertEquals(1, server.counters.getCounters().get("Full Text Indexing and Search/task/Search time (ms)").getCount());
	}

	@Test
	public void keepsWhatTheConfigurationsHold() throws Exception {
		UUID config = uuid(99);
		// Items 1 to 3 have one state each and item 4 has two; the configuration holds states 11,
		// 31 and 42.
		server.configurations.addState("doc", uuid(1), uuid(11), 0);
		server.configurations.addState("doc", uuid(2), uuid(21), 0);
		server.configurations.addState("doc", uuid(3), uuid(31), 0);
		server.configurations.addState("doc", uuid(4), uuid(41), 0);
		server.configurations.addState("doc", uuid(4), uuid(42), 0);
		for (int state : new int[] { 11, 31, 42 })
			server.configurations.setInConfiguration(config, uuid(state), true);
		// ids[0] names item 1 at state 11 and ids[1] item 2 at state 21, ids[2] and ids[3] name
		// items 3 and 4 without a state, and the last two are not versionable URIs.
		String[] ids = { "versionable/doc/" + uuid(1) + "/" + uuid(11), "versionable/doc/" + uuid(2) + "/" + uuid(21), "versionable/doc/" + uuid(3),
				"versionable/doc/" + uuid(4), "itemOid/doc/" + uuid(5), "http://example.org/page/" + uuid(6) };
		for (String id : ids)
			index(artifact(id, "doc", "D", "red apple"));
		SearchOptionsExtended options = new SearchOptionsExtended();
		options.searchType = SearchType.FIND;
		options.content = "apple";
		assertEquals(6, fts.search(options).length);
		options.vvcConfigurations = new IConfigurationHandle[] { new Handle("Configuration", config, null, false) };
		// With the configuration, only ids[0] and ids[2] remain: state 21 is not held, ids[3] is
		// dropped although its item's state 42 is held, and the non-versionable ids are dropped
		// too.
		assertEquals(new HashSet<String>(asList(ids[0], ids[2])), new HashSet<String>(uris(fts.search(options))));
	}

	private static UUID uuid(int n) {
		// Zero-pads n to twelve digits, so uuid(42) ends in 000000000042 and each small number
		// gives a distinct, repeatable UUID.
		return UUID.valueOf(String.format("55555555-0000-0000-0000-%012d", n));
	}
}
