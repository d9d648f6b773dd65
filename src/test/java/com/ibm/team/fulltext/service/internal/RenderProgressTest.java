/*
 * Tests the XML that renderProgress prints: the node id, the index name, the server mode, and the
 * catch-up status. The catch-up status is checked before, during and without the catch-up task.
 * The test registers an indexer that renders while it rebuilds, which captures the running state.
 * It then restarts on a fresh data folder as a backup server without setup.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.migration.textindex.AbstractTextIndexer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import standin.Server;
import standin.ServerTestCase;

public class RenderProgressTest extends ServerTestCase {

	/**
	 * Namespace that the rendered rdf:resource values begin with.
	 */
	private static final String NS = "http://galbenia.net/xmlns/foundation/1.0/";

	/**
	 * Prints through an autoflushing PrintStream and decodes the bytes with the platform default
	 * charset.
	 */
	private String render() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fts.renderProgress(new PrintStream(bytes, true));
		return bytes.toString();
	}

	private static String status(String lines) {
		// Wraps the given lines in the indexer and status elements, with the indentation
		// renderProgress uses.
		return "  <jazz:fullTextIndexer>\n    <jazz:indexerStatus>\n" + lines + "    </jazz:indexerStatus>\n  </jazz:fullTextIndexer>\n";
	}

	@Test
	public void statusNamesNodeIndexModeAndCatchUp() throws Exception {
		String name = "      <jazz:indexName>" + fts.getFullIndexName() + "</jazz:indexName>\n";
		// On the primary server, with no catch-up task running.
		assertEquals(status("      <jazz:nodeId>node1</jazz:nodeId>\n" + name //
				+ "      <jazz:serverMode rdf:resource=\"" + NS + "server_mode/primary\"/>\n" //
				+ "      <jazz:catchupStatus rdf:resource=\"" + NS + "catchup_status/not_running\"/>\n"), render());

		// the first index runs the catch-up task, which rebuilds the missing index
		final String[] whileRunning = new String[1];
		server.textIndexers.register(new AbstractTextIndexer() {
			public IStatus preRebuildTextIndex() {
				return Status.OK_STATUS;
			}

			public IStatus rebuildTextIndex() {
				// Rendering during the rebuild captures the running catch-up state.
				whileRunning[0] = render();
				return Status.OK_STATUS;
			}
		});
		index(artifact("itemOid/a/1", "a", "One", "alpha"));
		assertTrue(whileRunning[0], whileRunning[0].contains(NS + "catchup_status/running"));

		// no node id, a backup server, and before setup no backup task, so no catch-up status
		server.stop();
		// A fresh data folder with setupRun false, so the new server schedules no backup task.
		server = Server.start(folder.newFolder("data2"), Collections.singletonMap("setupRun", "false"));
		fts = server.fullText;
		server.set("nodeId", "");
		server.set("backupServer", "true");
		name = "      <jazz:indexName>" + fts.getFullIndexName() + "</jazz:indexName>\n";
		// With an empty node id, the nodeId line is left out, and with no catch-up task there is
		// no catchupStatus line.
		assertEquals(status(name + "      <jazz:serverMode rdf:resource=\"" + NS + "server_mode/backup\"/>\n"), render());
	}
}
