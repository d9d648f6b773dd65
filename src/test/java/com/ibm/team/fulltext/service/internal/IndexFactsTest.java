/*
 * Tests the facts fts reports about its index: the index name, its location, its disk space, and
 * whether it is corrupted.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

import standin.Server;
import standin.ServerTestCase;

public class IndexFactsTest extends ServerTestCase {

	@Test
	public void factsNameTheRepositorysIndex() throws Exception {
		index(artifact("itemOid/a/1", "a", "One", "alpha"));
		// The index is named by the repository root item's UUID.
		String name = server.repository.getRepositoryRoot().getItemId().getUuidValue();
		assertEquals(name, fts.getFullIndexName());
		File location = new File(fts.getIndexLocation());
		assertEquals(new File(Server.getDataFolder(), "fulltext_index/" + name), location);
		try (Stream<Path> files = Files.walk(location.toPath())) {
			// Adds up the sizes of all regular files under the location; the service must report
			// exactly this total.
			long size = files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
			assertTrue(size > 0);
			assertEquals(size, fts.getIndexDiskSpace());
		}
	}

	@Test
	public void brokenIndexIsReported() throws Exception {
		index(artifact("itemOid/a/1", "a", "One", "alpha"), artifact("itemOid/b/2", "b", "Two", "beta"));
		assertEquals(1, fts.find("beta", null, null, null).length);
		assertFalse(fts.corruptedIndexes());
		// Each type has its own subfolder. Overwriting the segments files of type b with three
		// bytes should make corruptedIndexes answer true.
		for (File file : new File(fts.getIndexLocation(), "b").listFiles())
			if (file.getName().startsWith("segments"))
				Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		assertTrue(fts.corruptedIndexes());
	}
}
