/*
 * Tests printing of index tokens and parsed queries: each case starts a new JVM running
 * standin.Main on a new temporary folder with two debug properties, sends it CALLS on standard
 * input and checks its combined output. Only the exact value "true" switches an output on; "True"
 * and "yes" do not.
 */
package com.ibm.team.fulltext.service.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debug output, switched by system properties that are read once per JVM, so each case
 * runs the start in a JVM of its own.
 */
public class AnalyzerDebugUtilsTest {

	/**
	 * One tab-separated call per line: index one artifact, then find "apples".
	 */
	private static final String CALLS = "fts.index\tfalse\tid=itemOid/doc/00000000-0000-0000-0000-000000000001\ttype=doc\tname=Quick Foxes\tcontent=red apple\n"
			+ "fts.find\tapples\n";
	/**
	 * "Foxes" runs from offset 6 to 11 in the name "Quick Foxes"; "appl" is the query term
	 * expected for "apples".
	 */
	private static final String TOKENS = "[fox:6 -> 11: ", QUERY = "_content:appl";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void indexTokensPrintedOnlyWhenTrue() throws Exception {
		String out = start("showIndexTokens=true", "showQuery=True");
		assertTrue(out, out.contains(TOKENS));
		assertFalse(out, out.contains(QUERY));
	}

	@Test
	public void queryPrintedOnlyWhenTrue() throws Exception {
		String out = start("showIndexTokens=yes", "showQuery=true");
		assertTrue(out, out.contains(QUERY));
		assertFalse(out, out.contains(TOKENS));
	}

	private String start(String indexTokens, String query) throws Exception {
		String option = "-Dcom.ibm.team.fulltext.service.debug.";
		// Uses this JVM's java binary and class path; merging stderr into stdout puts all output
		// in one stream.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				option + indexTokens, option + query, "standin.Main", folder.newFolder().getPath()).redirectErrorStream(true).start();
		// Closing the input ends the calls, so the program can finish.
		try (OutputStream in = process.getOutputStream()) {
			in.write(CALLS.getBytes(StandardCharsets.UTF_8));
		}
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		// The find for "apples" matches the indexed "red apple" once.
		assertTrue(out, out.contains("1 results"));
		return out;
	}
}
