/*
 * Tests two extension contributions to the search service. One is a query provider that expands a
 * camel-case query into the whole word or all its parts. The other is a tokenizer extension whose
 * pattern picks the lines it tokenizes. The last test removes the tokenizer and then re-adds it in
 * a finally block, so the tests that run after it still have the tokenizer registered.
 */
package com.ibm.team.fulltext.service.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

/**
 * The query provider of plugin.xml and the line tokenizer the stand-in contributes.
 */
public class ExtensionsTest extends SearchTestCase {

	/**
	 * Registry XML that contributes the tokenizer again under the id issueKeyTokenizer. Lines that
	 * match [A-Z]+-[0-9]+ are handed to this tokenizer.
	 */
	private static final String TOKENIZER = "<plugin><extension id=\"issueKeyTokenizer\" point=\"com.ibm.team.fulltext.service.tokenizer\">"
			+ "<tokenizer class=\"standin.IssueKeyTokenizer\"><pattern value=\"[A-Z]+-[0-9]+\"/></tokenizer></extension></plugin>";

	@Test
	public void camelCaseQueryProviderMatchesTheWordOrAllItsParts() throws Exception {
		index(artifact(id("doc", 1), "doc", "D", "the foo and the bar"), artifact(id("doc", 2), "doc", "D", "only foo here"),
				artifact(id("doc", 3), "doc", "D", "a FooBar inside"));
		// FooBar hits doc 1, which has foo and bar as separate words, and doc 3, which has the
		// word itself. It misses doc 2, which has only foo, so each part is required. Comparing
		// sets makes the score order irrelevant.
		assertEquals(new HashSet<String>(asList(id("doc", 1), id("doc", 3))), new HashSet<String>(uris(fts.find("FooBar", null, null, null))));
	}

	@Test
	public void tokenizerGetsTheLinesItsPatternMatches() throws Exception {
		// The first line matches the pattern, so BUG-123 is kept as one token. The second line
		// does not match and is analyzed as usual, so 456 is indexed on its own.
		index(artifact(id("doc", 1), "doc", "D", "fix BUG-123 now\nsee bug 456"));
		for (String text : new String[] { "BUG-123", "fix", "456" })
			assertEquals(text, asList(id("doc", 1)), uris(fts.find(text, null, null, null)));
		// Because the key stays whole, its number part alone finds nothing.
		assertEquals(0, fts.find("123", null, null, null).length);
	}

	@Test
	public void removedTokenizerIsNoLongerUsed() throws Exception {
		index(artifact(id("doc", 1), "doc", "D", "fix BUG-123"));
		// removeExtension answers true only if the extension was registered.
		assertTrue(server.removeExtension("standin.issueKeyTokenizer"));
		try {
			// the key is split now, and its parts are not indexed
			assertEquals(0, fts.find("BUG-123", null, null, null).length);
			// Without the tokenizer, a newly indexed key is split and its number part becomes
			// searchable.
			index(artifact(id("doc", 2), "doc", "D", "fix BUG-456"));
			assertEquals(asList(id("doc", 2)), uris(fts.find("456", null, null, null)));
		} finally {
			// the registry of the stand-in has no user token: a contribution that is not persisted needs none
			RegistryFactory.getRegistry().addContribution(new ByteArrayInputStream(TOKENIZER.getBytes(StandardCharsets.UTF_8)),
					ContributorFactorySimple.createContributor("standin"), false, "tokenizer", null, null);
			// The polling waits until the re-added tokenizer makes doc 1's whole key findable
			// again. The assertion after the finally block then checks the result.
			awaitHits("BUG-123", 1);
		}
		assertEquals(1, fts.find("BUG-123", null, null, null).length);
	}

	/**
	 * Polls find up to 100 times with 50 ms sleeps, about five seconds, and stops early once the
	 * hit count equals hits. It never fails on its own, so the caller has to assert afterwards.
	 */
	private void awaitHits(String text, int hits) throws Exception {
		for (int i = 0; i < 100 && fts.find(text, null, null, null).length != hits; i++)
			Thread.sleep(50);
	}
}
