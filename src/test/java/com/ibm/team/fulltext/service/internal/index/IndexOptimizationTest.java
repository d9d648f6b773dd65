/*
 * Tests when IndexManagerImpl optimizes a type's index: documents go in through fts.index, and the
 * index access reports whether a type is optimized. The manager is shared by all tests, so the
 * @After re-enables optimization that a test switched off.
 */
package com.ibm.team.fulltext.service.internal.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.fulltext.common.model.IInformationArtifact;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.ServerTestCase;

public class IndexOptimizationTest extends ServerTestCase {

	private final IndexManagerImpl manager = IndexManagerImpl.getInstance();
	/**
	 * Keeps item ids unique across every batch of a test.
	 */
	private int fCount;

	@After
	public void enable() {
		manager.enableIndexOptimization();
	}

	/** Writes the documents in one batch; each batch ends up in a segment of its own. */
	private void write(String type, int documents) throws Exception {
		List<IInformationArtifact> batch = new ArrayList<IInformationArtifact>();
		for (int i = 0; i < documents; i++)
			batch.add(artifact("itemOid/" + type + "/" + fCount++, type, "n", "word " + i));
		fts.index(batch, false);
	}

	private boolean optimized(String type) throws Exception {
		return manager.getIndexAccess().isOptimized(type);
	}

	@Test
	public void typeIsOptimizedOnlyPast300Updates() throws Exception {
		for (int i = 0; i < 5; i++)
			write("opt", 60);
		// 5 batches of 60 make 300 documents, not yet enough.
		assertFalse(optimized("opt"));
		write("opt", 1);
		// The 301st document makes the type optimized.
		assertTrue(optimized("opt"));
	}

	@Test
	public void nothingIsOptimizedWhileDisabled() throws Exception {
		manager.disableIndexOptimization();
		for (int i = 0; i < 6; i++)
			write("off", 60);
		// 360 documents and an explicit call still leave the type unoptimized while disabled.
		manager.optimizeIndex();
		assertFalse(optimized("off"));
		manager.enableIndexOptimization();
		// The same call optimizes it once enabled again.
		manager.optimizeIndex();
		assertTrue(optimized("off"));
	}
}
