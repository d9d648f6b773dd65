package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
				String type = entry.getName().substring(0, entry.getName().indexOf('/'));
				unpacked.merge(type, file.length(), Long::sum);
			}
		}
		assertEquals(2, numDocs(new File(restored, "a")));
		assertEquals(1, numDocs(new File(restored, "b")));
		assertEquals(unpacked, progress);
		assertEquals(progress.get("a") + progress.get("b"), fts.getBackupIndexSize("b1"));

		fts.clearBackup("b1");
		assertEquals(0, fts.getBackupIndexSize("b1"));
		assertFalse(new File(Server.getDataFolder(), "fulltext_backup/b1").exists());
		assertEquals(1, fts.find("alpha", null, null, null).length);
	}

	private static int numDocs(File index) throws Exception {
		IndexReader reader = IndexReader.open(FSDirectory.open(index), true);
		try {
			return reader.numDocs();
		} finally {
			reader.close();
		}
	}
}
