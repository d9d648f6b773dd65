/*
 * Tests free-text search through fts.find, and fts.search with FIND options, over artifacts built
 * with the SearchTestCase helpers. It covers stemming and stop words, phrases, wildcards and
 * camel-case splitting. It also covers limits by container type, scope, context and owner. Each
 * test indexes its own artifacts and compares the returned URIs, as sets wherever order is not
 * part of the check. The context test switches the user and resets it to ADMIN in a finally block,
 * so later tests search as the admin.
 */
package com.ibm.team.fulltext.service.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchOptions;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchType;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;

import java.util.HashSet;

import org.junit.Test;

/**
 * Free-text search.
 */
public class FindTest extends SearchTestCase {

	/**
	 * Name of the search-time counter; %s is filled with the artifact type the search was counted
	 * under.
	 */
	private static final String TIMER = "Full Text Indexing and Search/%s/Search time (ms)";

	@Test
	public void findsStemmedWordsAndDropsStopWords() throws Exception {
		index(artifact(id("doc", 1), "doc", "First", "The quick brown foxes jumped"), artifact(id("doc", 2), "doc", "Second", "lazy dogs"));
		// "the" is dropped as a stop word, and "jumping" and "fox" are stemmed to match "jumped"
		// and "foxes". Doc 2 shares none of these terms.
		assertEquals(asList(id("doc", 1)), uris(fts.find("the jumping fox", null, null, null)));
	}

	@Test
	public void phrasesWildcardsAndCamelCase() throws Exception {
		index(artifact(id("doc", 1), "doc", "First", "quick brown foxes"), artifact(id("doc", 2), "doc", "Second", "brown quick fox"),
				artifact(id("doc", 3), "doc", "Third", "uses the HTMLParser"));
		// A phrase keeps word order: "brown foxes" matches "brown fox" after stemming, while doc
		// 2's "brown quick fox" does not.
		assertEquals(asList(id("doc", 1)), uris(fts.find("\"brown fox\"", null, null, null)));
		assertEquals(0, fts.find("\"fox brown\"", null, null, null).length);
		// qu* matches quick in both doc 1 and doc 2, but nothing in doc 3.
		assertEquals(new HashSet<String>(asList(id("doc", 1), id("doc", 2))), new HashSet<String>(uris(fts.find("qu*", null, null, null))));
		assertEquals(2, fts.find("f?x", null, null, null).length);
		// HTMLParser is indexed both whole and as its parts html and parser, so all three queries
		// find doc 3 and only doc 3.
		for (String query : new String[] { "HTMLParser", "parser", "html" })
			assertEquals(query, asList(id("doc", 3)), uris(fts.find(query, null, null, null)));
	}

	@Test
	public void constrainTypeReturnsContainerOfThatType() throws Exception {
		index(contained(id("task", 1), "task", "red apple", id("project", 9), "project"), artifact(id("project", 2), "project", "P", "red apple"),
				artifact(id("task", 3), "task", "T", "red apple"));
		// With constrainType project, task 1 is reported as its container project 9, and project 2
		// matches itself. Task 3 has no project container and is left out.
		IScoredResult[] results = fts.find("apple", null, "project", null);
		assertEquals(new HashSet<String>(asList(id("project", 9), id("project", 2))), new HashSet<String>(uris(results)));
		for (IScoredResult result : results)
			assertEquals("project", result.getResult().getType());
	}

	@Test
	public void scopeLimitsTypes() throws Exception {
		index(artifact(id("task", 1), "task", "T", "red apple"), artifact(id("note", 2), "note", "N", "red apple"),
				artifact(id("bug", 3), "bug", "B", "red apple"));
		// The scope lists the types searched: the array {note} returns only the note, and adding
		// bug brings the count to two.
		assertEquals(asList(id("note", 2)), uris(fts.find("apple", new String[] { "note" }, null, null)));
		assertEquals(2, fts.find("apple", new String[] { "note", "bug" }, null, null).length);
	}

	@Test
	public void contextsLimitWhatUsersSee() throws Exception {
		// Three contexts: mine is listed for bob, open is a public context, and other is neither.
		UUID mine = UUID.valueOf("11111111-0000-0000-0000-000000000001"), other = UUID.valueOf("11111111-0000-0000-0000-000000000002");
		UUID open = UUID.valueOf("11111111-0000-0000-0000-000000000003");
		server.set("readPermission", "true");
		server.set("contexts.bob", mine.getUuidValue());
		server.set("publicContexts", open.getUuidValue());
		index(inContext(1, mine), inContext(2, other), inContext(3, null), inContext(4, IContext.PUBLIC), inContext(5, open));
		// The admin sees all five artifacts whatever their context.
		assertEquals(5, fts.find("apple", null, null, null).length);
		try {
			server.set("user", "bob");
			// Bob sees doc 1 (his context), doc 3 (no context), doc 4 (IContext.PUBLIC) and doc 5
			// (a public context). Doc 2 stays hidden.
			assertEquals(new HashSet<String>(asList(id("doc", 1), id("doc", 3), id("doc", 4), id("doc", 5))),
					new HashSet<String>(uris(fts.find("apple", null, null, null))));
			server.set("readPermission", "false");
			// With readPermission off, contexts no longer filter bob's results.
			assertEquals(5, fts.find("apple", null, null, null).length);
		} finally {
			server.set("user", "ADMIN");
		}
	}

	private static InformationArtifactAdapter inContext(int n, UUID context) {
		InformationArtifactAdapter artifact = artifact(id("doc", n), "doc", "D", "red apple");
		artifact.setContext(context);
		return artifact;
	}

	@Test
	public void ownersLimitResults() throws Exception {
		UUID ann = UUID.valueOf("22222222-0000-0000-0000-000000000001"), bob = UUID.valueOf("22222222-0000-0000-0000-000000000002");
		InformationArtifactAdapter first = artifact(id("doc", 1), "doc", "D", "red apple"), second = artifact(id("doc", 2), "doc", "D", "red apple");
		first.setOwner(ann);
		second.setOwner(bob);
		index(first, second, artifact(id("doc", 3), "doc", "D", "red apple"));
		// Results are limited to the listed owners. The empty array applies no filter, so doc 3,
		// which has no owner, is found as well.
		assertEquals(asList(id("doc", 1)), uris(fts.find("apple", null, null, new UUID[] { ann })));
		assertEquals(2, fts.find("apple", null, null, new UUID[] { ann, bob }).length);
		assertEquals(3, fts.find("apple", null, null, new UUID[0]).length);
	}

	@Test
	public void searchTimeIsCountedByType() throws Exception {
		index(artifact(id("task", 1), "task", "T", "red apple"));
		// A FIND search constrained to task with the scope bug and task.
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND;
		options.content = "apple";
		options.constrainType = "task";
		options.searchScope = new String[] { "bug", "task" };
		assertEquals(asList(id("task", 1)), uris(fts.search(options)));
		fts.find("apple", new String[] { "task" }, null, null);
		fts.find("apple", null, null, null);
		// The count of 2 comes from the search and the find scoped to task. The unscoped find adds
		// nothing to task, and bug gets no counter even though it is in the search's scope.
		assertEquals(2, server.counters.getCounters().get(String.format(TIMER, "task")).getCount());
		assertNull(server.counters.getCounters().get(String.format(TIMER, "bug")));
	}
}
