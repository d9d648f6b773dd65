/*
 * Tests the related-artifact searches: by name and text, by a reference to an indexed artifact,
 * and by duplicate. It checks that contexts filter related results even for the admin, which find
 * does not do. It builds a query directly to check which terms are kept, and it checks that an
 * open TermDocs stays usable while a write renews the searcher.
 */
package com.ibm.team.fulltext.service.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchOptions;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchType;
import com.ibm.team.fulltext.service.internal.index.ISynchronizedIndexAccess;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.service.internal.query.FindRelatedQueryBuilder;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.junit.Test;

/**
 * Artifacts related to new text, and to an indexed artifact.
 */
public class RelatedTest extends SearchTestCase {

	/**
	 * Shared content, so artifacts that carry it relate to each other.
	 */
	private static final String TEXT = "editor crashes when saving large files";

	@Test
	public void findsRelatedArtifactsOfAnyType() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), artifact(id("story", 2), "story", "Crash", TEXT),
				artifact(id("defect", 3), "defect", "Jam", "printer jams on paper"));
		// The defect and the story with the same name and text are both found; the printer defect
		// shares nothing with them.
		assertEquals(new HashSet<String>(asList(id("defect", 1), id("story", 2))), new HashSet<String>(uris(fts.findRelated("Crash", TEXT))));
	}

	@Test
	public void contextsApplyEvenForTheAdmin() throws Exception {
		server.set("readPermission", "true");
		InformationArtifactAdapter hidden = artifact(id("defect", 2), "defect", "Crash", TEXT);
		hidden.setContext(UUID.valueOf("44444444-0000-0000-0000-000000000001"));
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), hidden, artifact(id("defect", 3), "defect", "Crash", TEXT));
		// Plain find shows the admin all three artifacts, including the hidden one.
		assertEquals(3, fts.find("crash", null, null, null).length);
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND_RELATED;
		options.name = "Crash";
		options.content = TEXT;
		assertEquals(new HashSet<String>(asList(id("defect", 1), id("defect", 3))), new HashSet<String>(uris(fts.search(options))));
		// By reference, the source defect 1 is left out, and the hidden one is filtered out too.
		assertEquals(asList(id("defect", 3)), uris(fts.findRelatedByReference(id("defect", 1), "defect")));
	}

	@Test
	public void queryKeepsTheTopScoringTerms() throws Exception {
		// 60 known terms; the more often one occurs in the text, the higher it scores
		List<String> terms = new ArrayList<String>();
		// Five values of a from b to f times 12 consonants gives exactly 60 terms; the size check
		// runs only between rounds of the inner loop.
		for (char a = 'b'; terms.size() < 60; a++)
			for (char b : "bcdfghjklmnp".toCharArray())
				terms.add("zq" + a + b);
		// The 60 terms are spread over two documents, so every term is known to the index.
		index(artifact(id("doc", 1), "doc", "Low", String.join(" ", terms.subList(0, 12))),
				artifact(id("doc", 2), "doc", "High", String.join(" ", terms.subList(12, 60))));
		StringBuilder text = new StringBuilder();
		// Term i is repeated i+1 times: term 0 once, term 59 sixty times.
		for (int i = 0; i < 60; i++)
			text.append((terms.get(i) + " ").repeat(i + 1));
		Set<Term> queried = new HashSet<Term>();
		new FindRelatedQueryBuilder().buildQuery(null, text.toString(), null, null, IndexManagerImpl.getInstance().getIndexAccess(),
				IndexManagerImpl.getInstance().getAnalyzer()).getFirst().extractTerms(queried);
		Set<String> texts = new HashSet<String>();
		for (Term term : queried)
			texts.add(term.text());
		// The terms with the highest counts, from index 60 minus fMaxQueryTerms up to 59, must all
		// be among the query's terms.
		assertTrue(texts.toString(), texts.containsAll(terms.subList(60 - FindRelatedQueryBuilder.fMaxQueryTerms, 60)));
	}

	@Test
	public void findsArtifactsRelatedToAnIndexedOne() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), artifact(id("story", 2), "story", "Crash", TEXT));
		// By reference, the source itself is left out and only the story is returned.
		assertEquals(asList(id("story", 2)), uris(fts.findRelatedByReference(id("defect", 1), "defect")));
	}

	@Test
	public void sourceDocumentIsReadWhileAWriteRenewsTheSearcher() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT));
		ISynchronizedIndexAccess access = IndexManagerImpl.getInstance().getIndexAccess();
		// Opened on the searcher that exists before the next write.
		TermDocs docs = access.termDocs("defect", new Term("_id", id("defect", 1)));
		// another thread's write, and its next search opens a new searcher
		index(artifact(id("defect", 2), "defect", "Crash", TEXT));
		// This count runs after the write, and the TermDocs opened before the write must still
		// iterate afterwards.
		assertEquals(2, access.numDocs(new String[] { "defect" }));
		assertTrue(docs.next());
		docs.close();
	}

	@Test
	public void termsOnlyInTheSourceCountAsUnknown() throws Exception {
		// qqonly occurs only in defect 1, the source.
		index(artifact(id("defect", 1), "defect", "Go", "alpha beta gamma qqonly"), artifact(id("defect", 2), "defect", "Go", "alpha beta gamma"));
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND_RELATED_BY_REFERENCE;
		options.id = id("defect", 1);
		options.type = "defect";
		long related = fts.search(options)[0].getScore();
		// the same query from the text, where qqonly is known: only the source itself is left out
		long duplicate = fts.findDuplicateByReference(id("defect", 1), "Go", "alpha beta gamma qqonly", "defect", null, null)[0].getScore();
		// One of the four content terms counts as unknown by reference, so the related score is
		// expected to be three quarters of the duplicate score. The tolerance of 1 covers integer
		// rounding.
		assertEquals(duplicate * 3 / 4, related, 1);
	}

	@Test
	public void unknownIdFailsWithTheMessage() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT));
		try {
			fts.findRelatedByReference(id("defect", 9), "defect");
			fail();
		} catch (RuntimeException e) {
			// The message names the missing id and its type.
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to find the document " + id("defect", 9) + " of type defect"));
		}
	}
}
