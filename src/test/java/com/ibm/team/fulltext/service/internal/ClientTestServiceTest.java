/*
 * Tests the client test service. Artifacts indexed through its string-based index call are
 * searchable alongside ordinary ones, and clearIndex deletes only the client test type's index
 * folder and allows that type to be indexed again. A malformed id fails with the URI parse error
 * as cause, and read permission reports off.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.junit.Test;

import standin.ServerTestCase;

public class ClientTestServiceTest extends ServerTestCase {

	/**
	 * The artifact type of client test documents; its index folder under the index location is
	 * named after it.
	 */
	private static final String TESTS = "com.ibm.team.fulltext.client.tests.doc";

	/** The client test service indexes one artifact; clearIndex removes only the client test indexes. */
	@Test
	public void indexAndClearIndex() throws Exception {
		// Arguments in order are id, context, type, name, description, meta and content; the rest
		// stay null.
		server.clientTest.index("itemOid/tests/1", null, TESTS, "one", "first", null, "client text", null, null, null, null, null, null, null);
		index(artifact("itemOid/doc/2", "doc", "two", "client text"));
		assertEquals(2, fts.find("client", null, null, null).length);
		assertTrue(server.clientTest.clearIndex());
		assertFalse(new File(fts.getIndexLocation(), TESTS).exists());
		// The ordinary doc index must survive as a directory, showing that the clear is limited to
		// the client test type.
		assertTrue(new File(fts.getIndexLocation(), "doc").isDirectory());
		assertFalse(server.clientTest.isReadPermissionEnabled());
	}

	/** After clearIndex the cleared items are gone, and the type is indexed and found again. */
	@Test
	public void indexAgainAfterClearIndex() throws Exception {
		server.clientTest.index("itemOid/tests/1", null, TESTS, "one", "first", null, "alpha", null, null, null, null, null, null, null);
		assertEquals(Arrays.asList("itemOid/tests/1"), uris(fts.find("alpha", null, null, null)));
		assertTrue(server.clientTest.clearIndex());
		// Clearing removes the hit at once, and the next index call creates the type again so beta
		// is found.
		assertEquals(Arrays.asList(), uris(fts.find("alpha", null, null, null)));
		server.clientTest.index("itemOid/tests/2", null, TESTS, "two", "second", null, "beta", null, null, null, null, null, null, null);
		assertEquals(Arrays.asList("itemOid/tests/2"), uris(fts.find("beta", null, null, null)));
	}

	/** A malformed id becomes a TeamRepositoryException. */
	@Test
	public void badUriIsTeamRepositoryException() throws Exception {
		try {
			server.clientTest.index("not a uri", null, TESTS, "one", "first", null, "text", null, null, null, null, null, null, null);
			fail();
		} catch (TeamRepositoryException e) {
			assertTrue(e.getCause() instanceof URISyntaxException);
		}
		// The failed call indexed nothing, so its content is not found.
		assertEquals(Arrays.asList(), uris(fts.find("text", null, null, null)));
	}
}
