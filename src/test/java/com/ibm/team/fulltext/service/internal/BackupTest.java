/*
 * Tests that backup writes each per-type index directory and the last-indexed-times file into a
 * zip, that the progress map and getBackupIndexSize report the bytes written, and that clearBackup
 * removes the snapshot folder while the live index keeps answering searches.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import standin.Server;
import standin.ServerTestCase;

public class BackupTest extends ServerTestCase {

	@Test
	public void zipHoldsEveryIndexAndClearRemovesTheSnapshot() throws Exception {
		index(artifact("itemOid/a/1", "a", "One", "alpha"), artifact("itemOid/a/2", "a", "Two", "beta"),
				artifact("itemOid/b/3", "b", "Three", "gamma"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Map<String, Long> progress = new HashMap<String, Long>();
		// Closing the stream finishes the zip before its bytes are read back.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			fts.backup(zip, "b1", progress);
		}

		// unpack the zip and open each index in it
		File restored = folder.newFolder("restored");
		Map<String, Long> unpacked = new HashMap<String, Long>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(restored, entry.getName());
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath());
				// Entries below a folder count toward that folder's total, so a/x and a/y of 100
				// and 50 bytes give a=150; top-level files such as the times file have no slash
				// and are left out.
				int slash = entry.getName().indexOf('/');
				if (slash > 0) {
					unpacked.merge(entry.getName().substring(0, slash), file.length(), Long::sum);
				}
			}
		}
		// the times up to which the types are indexed lie beside the indexes
		File times = new File(restored, "lastIndexedTimes.properties");
		// The times file in the zip must match the live one line by line, and it holds an entry
		// for type b.
		assertEquals(Files.readAllLines(new File(fts.getIndexLocation(), times.getName()).toPath()), Files.readAllLines(times.toPath()));
		assertTrue(Files.readString(times.toPath()).contains("b="));
		assertEquals(2, numDocs(new File(restored, "a")));
		assertEquals(1, numDocs(new File(restored, "b")));
		assertEquals(unpacked, progress);
		// The snapshot size is the bytes of both indexes plus the times file, which the progress
		// map does not count.
		assertEquals(progress.get("a") + progress.get("b") + times.length(), fts.getBackupIndexSize("b1"));

		fts.clearBackup("b1");
		assertEquals(0, fts.getBackupIndexSize("b1"));
		// The snapshot lives under fulltext_backup/b1 in the server's data folder, and the live
		// index still finds alpha afterwards.
		assertFalse(new File(Server.getDataFolder(), "fulltext_backup/b1").exists());
		assertEquals(1, fts.find("alpha", null, null, null).length);
	}

	private static int numDocs(File index) throws Exception {
		// The second argument opens the index read-only, so counting its documents cannot change
		// the restored copy.
		IndexReader reader = IndexReader.open(FSDirectory.open(index), true);
		try {
			return reader.numDocs();
		} finally {
			reader.close();
		}
	}
}
