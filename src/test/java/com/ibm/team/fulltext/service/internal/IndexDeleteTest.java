/*
 * Tests indexing and deleting through fts. It checks that the content artifacts handed to index
 * are disposed once, whether indexing succeeds or fails. It checks the same-type container rule,
 * the permission checks that depend on contexts and owners, and delete by container. It also
 * checks that with true as the second argument, index waits for the surrounding transaction and
 * then indexes only if the transaction succeeded.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.AssertionFailedException;
import org.junit.Test;

import standin.ServerTestCase;

public class IndexDeleteTest extends ServerTestCase {

	private static final String A = "itemOid/doc/11111111-1111-1111-1111-111111111111";
	private static final String B = "itemOid/doc/22222222-2222-2222-2222-222222222222";
	private static final URIReference P1 = ref("itemOid/project/33333333-3333-3333-3333-333333333333", "project");
	private static final URIReference P2 = ref("itemOid/project/44444444-4444-4444-4444-444444444444", "project");

	/** A content artifact, as participants give them, that counts its disposals. */
	private static class Counted extends ContentInformationArtifact {
		int disposed;

		Counted(String id, String type, String content, URIReference container) {
			super(null, ref(id, type), id, null, null, null, container, 1234L);
			setContent(new StringReader(content));
		}

		@Override
		public void dispose() {
			disposed++;
			super.dispose();
		}
	}

	private static URIReference ref(String id, String type) {
		return new URIReference(id, id, type, URI.create(id));
	}

	private static InformationArtifactAdapter artifact(String id, String content, URIReference container) {
		return new InformationArtifactAdapter(ref(id, "doc"), null, new StringReader(content), null, null, container);
	}

	private List<String> find(String text) throws Exception {
		return uris(fts.find(text, null, null, null));
	}

	/** Indexed now, and the content artifact disposed. */
	@Test
	public void indexNowAndDispose() throws Exception {
		Counted a = new Counted(A, "doc", "alpha", null);
		// With false, the artifact is searchable as soon as index returns, and it has already been
		// disposed.
		fts.index(Arrays.<IInformationArtifact> asList(a), false);
		assertEquals(Arrays.asList(A), find("alpha"));
		assertEquals(1, a.disposed);
	}

	/** A container must be of another type; on that failure nothing is indexed and artifacts are disposed all the same. */
	@Test
	public void containerOfSameTypeFailsAndStillDisposes() throws Exception {
		Counted a = new Counted(A, "doc", "alpha", null);
		// b names A as its container, but A has the same type doc as b.
		Counted b = new Counted(B, "doc", "beta", ref(A, "doc"));
		try {
			fts.index(Arrays.<IInformationArtifact> asList(a, b), false);
			fail();
		} catch (AssertionFailedException expected) {
		}
		assertEquals(1, a.disposed);
		assertEquals(1, b.disposed);
		// The failure also keeps a, which is valid, out of the index.
		assertEquals(Collections.emptyList(), find("alpha"));
	}

	/** With read permission on, context, container context, owner and the stored context must be the user's. */
	@Test
	public void permissionsFollowContexts() throws Exception {
		UUID mine = UUID.generate(), other = UUID.generate();
		InformationArtifactAdapter a = artifact(A, "alpha", null);
		a.setContext(other);
		server.set("contexts.bob", mine.getUuidValue());
		server.set("user", "bob");
		try {
			// Before readPermission is switched on, bob may index an artifact in a context that is
			// not his.
			index(a);
			server.set("readPermission", "true");
			Counted c = new Counted(B, "doc", "beta", P1);
			c.setContext(mine);
			c.setContainerContext(other);
			// Denied because the container's context is not bob's, even though the artifact's own
			// context is.
			assertDenied(c);
			c.setContainerContext(mine);
			c.setOwner(other);
			// Denied because the owner is not bob, even once both contexts are his.
			assertDenied(c);
			c.setOwner(mine);
			index(c);
			// Re-indexing A in bob's context is still denied, because the stored A is in the other
			// context.
			InformationArtifactAdapter a2 = artifact(A, "gamma", null);
			a2.setContext(mine);
			assertDenied(a2);
			try {
				// Deleting that stored A is denied for the same reason.
				fts.delete(ref(A, "doc"), null);
				fail();
			} catch (PermissionDeniedException expected) {
			}
		} finally {
			server.set("user", "ADMIN");
		}
		// Back as admin: A still holds its original content and c was indexed, so none of the
		// denied calls changed the index.
		assertEquals(Arrays.asList(A), find("alpha"));
		assertEquals(Arrays.asList(B), find("beta"));
	}

	private void assertDenied(IInformationArtifact artifact) throws Exception {
		try {
			index(artifact);
			fail();
		} catch (PermissionDeniedException expected) {
		}
	}

	/** A second container is kept on re-index; a delete with a container keeps an artifact that has others. */
	@Test
	public void deleteKeepsArtifactWithOtherContainers() throws Exception {
		index(artifact(A, "alpha", P1), artifact(B, "alpha", P1));
		// Re-indexing A with P2 adds that container and keeps P1, which is why the search by P1
		// below still finds both A and B.
		index(artifact(A, "alpha", P2));
		IFullTextService.SearchOptions options = new IFullTextService.SearchOptions();
		options.searchType = IFullTextService.SearchType.FIND_BY_CONTAINER_REFERENCE;
		options.containerReferences = new URIReference[] { P1 };
		List<String> found = uris(fts.search(options));
		Collections.sort(found);
		assertEquals(Arrays.asList(A, B), found);
		// After the deletes by P1, A stays because P2 still contains it, and B, whose only
		// container was P1, is gone.
		fts.delete(ref(A, "doc"), P1);
		fts.delete(ref(B, "doc"), P1);
		assertEquals(Arrays.asList(A), find("alpha"));
		// A delete with no container removes A whatever its containers.
		fts.delete(ref(A, "doc"), null);
		assertEquals(Collections.emptyList(), find("alpha"));
	}

	/** Indexed when the transaction succeeded, with the times stored. */
	@Test
	public void indexAfterTransaction() throws Exception {
		Counted a = new Counted(A, "doc", "alpha", null);
		server.transactions.run(() -> {
			// With true, indexing waits for the transaction, so the artifact is not yet searchable
			// inside it.
			fts.index(Arrays.<IInformationArtifact> asList(a), true);
			assertEquals(Collections.emptyList(), find("alpha"));
			return null;
		});
		assertEquals(Arrays.asList(A), find("alpha"));
		assertEquals(1234L, IndexManagerImpl.getInstance().getLastIndexedTimestamp("doc"));
		assertEquals(1, a.disposed);
	}

	/** Nothing indexed when the transaction failed, and the artifacts disposed. */
	@Test
	public void failedTransactionIndexesNothing() throws Exception {
		Counted a = new Counted(A, "doc", "alpha", null);
		try {
			server.transactions.run(() -> {
				fts.index(Arrays.<IInformationArtifact> asList(a), true);
				throw new IllegalStateException();
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(Collections.emptyList(), find("alpha"));
		// With nothing indexed for doc, the last indexed timestamp stays at -1.
		assertEquals(-1L, IndexManagerImpl.getInstance().getLastIndexedTimestamp("doc"));
		assertEquals(1, a.disposed);
	}
}
