/*
 * Runs the server's diagnostics for several indexLocation settings and checks that each problem is
 * reported as an error or a warning. diagnose clears both lists first, so each call checks only
 * its own messages.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.indexing.common.IDiagnosticResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.ServerTestCase;

public class FullTextDiagnosticServiceTest extends ServerTestCase {

	/**
	 * Filled by the diagnose callback, in the order the messages arrive.
	 */
	private final List<String> errors = new ArrayList<String>();
	private final List<String> warnings = new ArrayList<String>();

	private void diagnose() {
		errors.clear();
		warnings.clear();
		server.diagnostics.diagnose(new IDiagnosticResult() {
			public void error(String message) {
				errors.add(message);
			}

			public void warn(String message) {
				warnings.add(message);
			}
		});
	}

	@Test
	public void locationProblemsAreErrorsOrWarnings() throws Exception {
		diagnose();
		// With the default location there are no messages; "[] []" is the two empty lists printed
		// side by side.
		assertEquals("[] []", errors + " " + warnings);

		server.set("indexLocation", ""); // none: the temp directory
		diagnose();
		assertEquals(0, errors.size());
		assertTrue(warnings.get(0), warnings.get(0).contains("temporary directory"));

		server.set("indexLocation", "relative/index");
		diagnose();
		assertEquals(0, errors.size());
		assertTrue(warnings.get(0), warnings.get(0).contains("relative/index is relative"));

		// A regular file as the location is an error and produces no warning.
		server.set("indexLocation", folder.newFile("aFile").getPath());
		diagnose();
		assertEquals(0, warnings.size());
		assertTrue(errors.get(0), errors.get(0).contains("not a writable directory"));
	}
}
