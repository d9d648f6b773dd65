/*
 * Tests duplicate search. Results keep to the requested artifact type, and hits scoring under
 * thirty percent of the top hit are dropped, though an owner filter can leave a weak hit as the
 * only match. Query terms absent from the index lower the score. A by-reference search leaves out
 * the artifact itself and what it contains, and reports a hit on a contained artifact as its
 * container.
 */
package com.ibm.team.fulltext.service.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchOptions;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchType;
import com.ibm.team.repository.common.UUID;

import org.junit.Test;

/**
 * Duplicates of new text, and of an indexed artifact with new text.
 */
public class DuplicateTest extends SearchTestCase {

	private static final String TEXT = "editor crashes when saving large files";

	@Test
	public void findsDuplicatesOfTheSameType() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), artifact(id("defect", 2), "defect", "Jam", "printer jams on paper"),
				artifact(id("story", 3), "story", "Crash", TEXT));
		// The story with the same text is excluded by type, and the printer defect does not match.
		assertEquals(asList(id("defect", 1)), uris(fts.findDuplicate("Crash", TEXT, "defect", null, null)));
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND_DUPLICATE;
		options.name = "Crash";
		options.content = TEXT;
		options.type = "story";
		// The same search through SearchOptions with type story returns only the story.
		assertEquals(asList(id("story", 3)), uris(fts.search(options)));
	}

	@Test
	public void hitsBelowThirtyPercentOfTheTopHitAreLeftOut() throws Exception {
		StringBuilder longText = new StringBuilder("alpha beta gamma delta");
		// Appends forty distinct words, from wordaa for i=0 to wordnb for i=39, which dilute the
		// weak artifact's match.
		for (int i = 0; i < 40; i++)
			longText.append(" word").append((char) ('a' + i % 26)).append((char) ('a' + i / 26));
		UUID owner = UUID.valueOf("33333333-0000-0000-0000-000000000001");
		InformationArtifactAdapter weak = artifact(id("defect", 2), "defect", "Go", longText.toString());
		weak.setOwner(owner);
		index(artifact(id("defect", 1), "defect", "Go", "alpha beta gamma delta epsilon"), weak);
		// The diluted defect 2 scores under thirty percent of defect 1, so only defect 1 is
		// returned.
		assertEquals(asList(id("defect", 1)), uris(fts.findDuplicate("Go", "alpha beta gamma delta epsilon", "defect", null, null)));
		// Filtering by the weak artifact's owner makes it the top and only hit, so it is returned.
		assertEquals(asList(id("defect", 2)), uris(fts.findDuplicate("Go", "alpha beta gamma delta epsilon", "defect", null, new UUID[] { owner })));
	}

	@Test
	public void unknownTermsLowerTheScore() throws Exception {
		// Ten unrelated defects are indexed before the matching one.
		for (int i = 10; i < 20; i++)
			index(artifact(id("defect", i), "defect", "Go", "filler text " + i));
		index(artifact(id("defect", 1), "defect", "Go", "alpha beta gamma delta"));
		// Lucene's Hits scale a top score above 1 down to 1: the score left is the share of known terms
		assertEquals(100000, fts.findDuplicate("Go", "alpha beta gamma delta", "defect", null, null)[0].getScore());
		// Four of the five query terms are known, so the score falls to 4/5 of 100000, which is
		// 80000.
		assertEquals(80000, fts.findDuplicate("Go", "alpha beta gamma delta qqnone", "defect", null, null)[0].getScore());
	}

	@Test
	public void findsDuplicatesOfAnIndexedArtifact() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), artifact(id("defect", 2), "defect", "Crash", TEXT),
				artifact(id("story", 4), "story", "Crash", TEXT));
		// Defect 1 itself is left out and the story is excluded by type, which leaves defect 2.
		assertEquals(asList(id("defect", 2)), uris(fts.findDuplicateByReference(id("defect", 1), "Crash", TEXT, "defect", null, null)));
	}

	@Test
	public void leavesOutTheArtifactAndWhatItContains() throws Exception {
		index(artifact(id("defect", 1), "defect", "Crash", TEXT), contained(id("note", 3), "note", TEXT, id("defect", 1), "defect"));
		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND_DUPLICATE_BY_REFERENCE;
		options.id = id("defect", 1);
		options.name = "Crash";
		options.content = TEXT;
		options.type = "defect";
		// Both the defect and the note it contains are left out, so nothing is found.
		assertEquals(0, fts.search(options).length);
		// The note in defect 6 matches and is reported as its container, defect 6, which was never
		// indexed itself.
		index(contained(id("note", 5), "note", TEXT, id("defect", 6), "defect"));
		assertEquals(asList(id("defect", 6)), uris(fts.search(options)));
	}
}
