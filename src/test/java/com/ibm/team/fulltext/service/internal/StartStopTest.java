/*
 * Tests the server lifecycle and the settings read at start. It runs the main entry point in a
 * child JVM, fed with calls on stdin. Other tests restart the server in-process with chosen
 * settings: index location, CJK analyzer, language stemmer, and backup task scheduling. The
 * analyzer and stemmer live on the IndexManagerImpl singleton, which outlives restarts, so the
 * tests reset them in finally blocks.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Server;
import standin.ServerTestCase;

public class StartStopTest extends ServerTestCase {

	private static final String A = "itemOid/doc/11111111-1111-1111-1111-111111111111";
	private static final String B = "itemOid/doc/22222222-2222-2222-2222-222222222222";
	private static final String C = "itemOid/doc/33333333-3333-3333-3333-333333333333";

	/** The start takes calls on stdin; at the end of input it stops, and the index lasts into the next start. */
	@Test
	public void startRunsCallsAndIndexOutlivesStop() throws Exception {
		File data = folder.newFolder("main");
		// Each call is one tab-separated line on stdin. Each main call starts a fresh JVM on the
		// same data folder, so the second call finds what the first one indexed.
		String out = main(data, "fts.index\tfalse\tid=" + A + "\ttype=doc\tname=First\tcontent=quick brown foxes\n");
		assertTrue(out, out.contains("indexed"));
		out = main(data, "fts.find\tfox\n");
		assertTrue(out, out.contains("1 results") && out.contains(A));
	}

	private static String main(File data, String input) throws Exception {
		// The child JVM uses the same Java home and classpath, with stderr merged into the output
		// that is read.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "standin.Main", data.getPath()).redirectErrorStream(true).start();
		// Closing stdin ends the input, which makes the child stop.
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child must exit with 0; its output is the failure message otherwise.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/**
	 * Takes settings as key and value pairs, so an odd count fails on settings[i + 1].
	 */
	private void restart(String... settings) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < settings.length; i += 2)
			map.put(settings[i], settings[i + 1]);
		server.stop();
		server = Server.start(Server.getDataFolder(), map);
		fts = server.fullText;
	}

	private List<String> find(String text) throws Exception {
		return uris(fts.find(text, null, null, null));
	}

	/** The setting indexLocation places the index, also when changed while the server runs. */
	@Test
	public void indexLocationFromConfiguration() throws Exception {
		File other = folder.newFolder("other");
		server.set("indexLocation", other.getPath());
		index(artifact(A, "doc", "a", "alpha"));
		// The index goes under fulltext_index inside the configured folder, which was set while
		// the server was running.
		assertTrue(new File(new File(other, "fulltext_index"), fts.getFullIndexName() + "/doc").isDirectory());
		assertTrue(fts.getIndexLocation().startsWith(new File(other, "fulltext_index").getPath()));
	}

	/** lucene.cjk.analyzer.enabled analyzes CJK text and queries in bigrams (else one token a character). */
	@Test
	public void cjkAnalyzerWhenEnabled() throws Exception {
		index(artifact(A, "doc", "a", "東京都庁"));
		try {
			restart("lucene.cjk.analyzer.enabled", "true");
			index(artifact(B, "doc", "b", "東京都庁"));
			// Only B, indexed after the restart with the CJK analyzer on, matches the
			// two-character query; A was indexed one character per token.
			assertEquals(Arrays.asList(B), find("京都"));
		} finally {
			IndexManagerImpl.getInstance().setCJKAnalyzer(null);
		}
	}

	/** lucene.language.stemmer.enabled "true" stems in the server's language, "false" in English, other values keep the setting. */
	@Test
	public void languageStemmerOnlyForTrueOrFalse() throws Exception {
		try {
			restart("locale", "de", "lucene.language.stemmer.enabled", "true");
			index(artifact(A, "doc", "a", "Katzen"));
			// With true and a de locale, German stemming lets Katze match Katzen.
			assertEquals(Arrays.asList(A), find("Katze"));
			restart("locale", "de", "lucene.language.stemmer.enabled", "false");
			index(artifact(B, "doc", "b", "Katzen"));
			// With false, English stemming does not reduce Katzen to Katze, so B is not found.
			assertEquals(Arrays.asList(A), find("Katze"));
			restart("locale", "de", "lucene.language.stemmer.enabled", "TRUE");
			index(artifact(C, "doc", "c", "Katzen"));
			// TRUE is not the exact value true, so the previous setting, false, is kept and C is
			// not found.
			assertEquals(Arrays.asList(A), find("Katze"));
		} finally {
			IndexManagerImpl.getInstance().setUseLanguageStemmer(WordSpliter.Stemmer.OFF);
		}
	}

	/** The backup task is scheduled only after setup, not for a local tools command, and unscheduled on stop. */
	@Test
	public void backupTaskScheduledOnlyAfterSetup() throws Exception {
		// A default start schedules exactly one backup task.
		assertEquals(1, AbstractBackupServerTask.getScheduledTasks().size());
		restart("setupRun", "false");
		assertTrue(AbstractBackupServerTask.getScheduledTasks().isEmpty());
		String tools = "com.ibm.team.repository.service.internal.executingLocalRepotoolsCommand";
		// This system property marks a local tools command, and start then schedules no backup
		// task.
		System.setProperty(tools, "true");
		try {
			restart();
			assertTrue(AbstractBackupServerTask.getScheduledTasks().isEmpty());
		} finally {
			System.clearProperty(tools);
		}
		restart();
		// Stopping the server removes the backup task that the last restart scheduled.
		server.stop();
		server = null;
		assertTrue(AbstractBackupServerTask.getScheduledTasks().isEmpty());
	}
}
