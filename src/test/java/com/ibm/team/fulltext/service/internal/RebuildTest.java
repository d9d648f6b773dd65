package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import standin.Server;
import standin.ServerTestCase;

public class RebuildTest extends ServerTestCase {

	private static final String A = "itemOid/doc/11111111-1111-1111-1111-111111111111";

	/** An index of type doc, committed, and a folder beside it that is no Lucene index. */
	private File indexWithPlainFolder() throws Exception {
		index(artifact(A, "doc", "a", "legacy words"));
		assertEquals(Arrays.asList(A), uris(fts.find("legacy", null, null, null)));
		File plain = new File(fts.getIndexLocation(), "plain");
		plain.mkdirs();
		Files.write(new File(plain, "notes.txt").toPath(), new byte[1]);
		return plain;
	}

	/** The stand-alone task rebuilds once the index folder is missing, and then asks for no further run. */
	@Test
	public void standAloneTaskRunsOnceWhenIndexMissing() throws Exception {
		AtomicInteger rebuilds = countRebuilds();
		File base = new File(Server.getDataFolder(), "fulltext_index");
		assertTrue(base.mkdirs());
		assertEquals(15, server.standAloneTask.runScheduled());
		assertEquals(0, rebuilds.get());
		assertTrue(base.delete());
		assertEquals(-1, server.standAloneTask.runScheduled());
		assertEquals(1, rebuilds.get());
	}

	/** A missing folder is a warning; preRebuild deletes only Lucene folders; rebuild is OK. */
	@Test
	public void reIndexerDeletesOnlyLuceneFolders() throws Exception {
		IStatus missing = server.reIndexer.preRebuildTextIndex();
		assertEquals(IStatus.WARNING, missing.getSeverity());
		assertTrue(missing.getMessage(), missing.getMessage().contains(fts.getFullIndexName()));
		File plain = indexWithPlainFolder();
		assertEquals(IStatus.OK, server.reIndexer.preRebuildTextIndex().getSeverity());
		assertFalse(new File(fts.getIndexLocation(), "doc").exists());
		assertTrue(new File(plain, "notes.txt").exists());
		assertEquals(IStatus.OK, server.reIndexer.rebuildTextIndex().getSeverity());
	}

	/** preImport deletes the old indexes and answers OK, also with no index folder. */
	@Test
	public void preImportDeletesOldIndexes() throws Exception {
		assertTrue(server.migrationHandler.preImport().isOK());
		File plain = indexWithPlainFolder();
		assertTrue(server.migrationHandler.preImport().isOK());
		assertFalse(new File(fts.getIndexLocation(), "doc").exists());
		assertTrue(new File(plain, "notes.txt").exists());
	}

	/** postAddTables moves legacy index folders under the index name, where they are searched. */
	@Test
	public void postAddTablesMovesLegacyIndexes() throws Exception {
		File plain = indexWithPlainFolder();
		File base = new File(Server.getDataFolder(), "fulltext_index"), doc = new File(fts.getIndexLocation(), "doc");
		server.stop();
		Files.move(doc.toPath(), new File(base, "doc").toPath());
		Files.move(plain.toPath(), new File(base, "plain").toPath());
		server = Server.start(Server.getDataFolder(), Collections.<String, String> emptyMap());
		fts = server.fullText;
		assertTrue(server.migrationHandler.postAddTables().isOK());
		assertTrue(new File(base, "plain/notes.txt").exists());
		assertEquals(Arrays.asList(A), uris(fts.find("legacy", null, null, null)));
	}
}
