/*
 * Tests how the full-text service's updateIndex brings the index in line with its indexing
 * participants, on one node and with the "cluster" setting, and how a scheduled backup task
 * rebuilds and then updates the index. Files are written under the data folder's "files"
 * directory, and several checks read the last indexed time that IndexManagerImpl keeps for the
 * file participant's type. The cluster tests stop the server from ServerTestCase and start a new
 * one on the same data folder, replacing both server and fts. Results are compared as lists of URI
 * strings built from find.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.AbstractIndexingParticipant;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

import standin.FileIndexingParticipant;
import standin.Server;
import standin.ServerTestCase;

public class UpdateIndexTest extends ServerTestCase {

	/**
	 * The last indexed time is read and checked for this type only.
	 */
	private static final String TYPE = FileIndexingParticipant.TYPE;

	private static File write(String name, String text) throws Exception {
		File file = new File(new File(Server.getDataFolder(), "files"), name);
		// Creates the "files" directory on the first write; when it already exists mkdirs returns
		// false, which does not matter here.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A file modified after the time the index holds for the participant's type. */
	private static File writeLater(String name, String text) throws Exception {
		// Read before the write so that the file's time can be set relative to it.
		long indexed = IndexManagerImpl.getInstance().getLastIndexedTimestamp(TYPE);
		// With the 20 ms pause, indexed + 10 lies behind the clock when it is set, as long as the
		// stored time is not ahead of the clock.
		Thread.sleep(20);
		File file = write(name, text);
		// Pins the file to exactly 10 ms past the stored time: stored 1000 gives 1010, so the file
		// counts as modified since the last pass.
		file.setLastModified(indexed + 10);
		return file;
	}

	private List<String> find(String text) throws Exception {
		// Only the query text is given; results become their URI strings.
		return uris(fts.find(text, null, null, null));
	}

	/** The first pass only records the time; then modified files are indexed, deleted ones removed, times stored. */
	@Test
	public void updateIndexFromParticipants() throws Exception {
		// Written before any time is stored, so it predates every pass.
		write("old.txt", "ancient");
		// The first pass only records a time and reports no change, so old.txt is never indexed,
		// as the check for "ancient" shows.
		assertFalse(fts.updateIndex(null));
		assertTrue(IndexManagerImpl.getInstance().getLastIndexedTimestamp(TYPE) > 0);
		File file = writeLater("new.txt", "fresh");
		assertTrue(fts.updateIndex(null));
		assertEquals(Arrays.asList(file.toURI().toString()), find("fresh"));
		assertEquals(Collections.emptyList(), find("ancient"));
		// After a pass the stored time equals the last-modified time of the file it picked up.
		assertEquals(file.lastModified(), IndexManagerImpl.getInstance().getLastIndexedTimestamp(TYPE));
		assertTrue(file.delete());
		// Deleting the file also counts as a change, and its document leaves the index.
		assertTrue(fts.updateIndex(null));
		assertEquals(Collections.emptyList(), find("fresh"));
	}

	/** In a cluster the queued change events are replayed, each only once. */
	@Test
	public void clusterReplaysQueuedEvents() throws Exception {
		server.stop();
		// Same data folder, now with the cluster setting; replacing server lets the base class
		// stop this new server after the test.
		server = Server.start(Server.getDataFolder(), Collections.singletonMap("cluster", "true"));
		fts = server.fullText;
		// The file says "beta" while the indexed artifact says "alpha", so finding "beta" later
		// shows that the pass re-read the file.
		File shared = write("shared.txt", "beta");
		String uri = shared.toURI().toString();
		index(artifact(uri, TYPE, "shared", "alpha"));
		assertEquals(Arrays.asList(uri), find("alpha"));
		assertTrue(fts.updateIndex(null));
		assertEquals(Arrays.asList(uri), find("beta"));
		// A second pass finds nothing to replay, since each queued event runs only once.
		assertFalse(fts.updateIndex(null));
		Thread.sleep(10);
		File other = write("other.txt", "gamma");
		index(artifact(other.toURI().toString(), TYPE, "other", "delta"));
		// Both the index of other.txt and this delete are queued, and the next pass replays them
		// together.
		fts.delete(new URIReference(uri, uri, TYPE, shared.toURI()), null);
		assertTrue(fts.updateIndex(null));
		// "gamma" comes from the file, not from the indexed "delta".
		assertEquals(Arrays.asList(other.toURI().toString()), find("gamma"));
		assertFalse(fts.updateIndex(null));
	}

	/** Records the references each instance is asked to resolve. */
	public static class RecordingParticipant extends AbstractIndexingParticipant {
		/**
		 * Static and synchronized, since the registry creates the instances from the class name
		 * and the test can only reach the calls through this list.
		 */
		static final List<List<String>> fgResolved = Collections.synchronizedList(new ArrayList<List<String>>());

		public Collection<IInformationArtifact> resolve(Collection<URIReference> uris) {
			// Each call adds one entry, a copy of its URIs; returning null hands back no
			// artifacts.
			fgResolved.add(new ArrayList<String>(uris(uris)));
			return null;
		}

		private static List<String> uris(Collection<URIReference> references) {
			List<String> uris = new ArrayList<String>();
			for (URIReference reference : references)
				uris.add(reference.getURI().toString());
			return uris;
		}
	}

	/** In a cluster each participant is handed only the queued events of its own type. */
	@Test
	public void clusterHandsEachParticipantItsOwnType() throws Exception {
		server.stop();
		server = Server.start(Server.getDataFolder(), Collections.singletonMap("cluster", "true"));
		fts = server.fullText;
		// Builds one extension per type at the indexingParticipant point, each naming
		// RecordingParticipant as its class.
		String plugin = "<plugin>";
		for (String type : new String[] { "note", "page" })
			plugin += "<extension id=\"" + type + "Participant\" point=\"com.ibm.team.fulltext.service.indexingParticipant\"><indexingParticipant type=\"" + type
					+ "\"><extensionService implementationClass=\"" + RecordingParticipant.class.getName() + "\"/></indexingParticipant></extension>";
		// the registry of the stand-in has no user token: a contribution that is not persisted needs none
		RegistryFactory.getRegistry().addContribution(new ByteArrayInputStream((plugin + "</plugin>").getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("standin"), false, "participants", null, null);
		// The finally removes both extensions even when an assertion fails; their ids join the
		// contributor name and the extension ids.
		try {
			index(artifact("itemOid/note/11111111-1111-1111-1111-111111111111", "note", "n", "note"),
					artifact("itemOid/page/22222222-2222-2222-2222-222222222222", "page", "p", "page"));
			// Cleared after indexing, so only calls made by updateIndex are checked.
			RecordingParticipant.fgResolved.clear();
			assertTrue(fts.updateIndex(null));
			// Compared as sets because the order of the two calls is not fixed; each entry holds
			// one URI, so a participant handed both events would fail.
			assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("itemOid/note/11111111-1111-1111-1111-111111111111"),
					Arrays.asList("itemOid/page/22222222-2222-2222-2222-222222222222"))), new HashSet<List<String>>(RecordingParticipant.fgResolved));
		} finally {
			server.removeExtension("standin.noteParticipant");
			server.removeExtension("standin.pageParticipant");
		}
	}

	/** Before the first index the task rebuilds the missing index through the text indexer service and updates; a present index is only updated. */
	@Test
	public void backupTaskRebuildsMissingIndexThenUpdates() throws Exception {
		// Counts preRebuildTextIndex calls from here on.
		AtomicInteger rebuilds = countRebuilds();
		index(artifact("itemOid/doc/11111111-1111-1111-1111-111111111111", "doc", "a", "alpha"));
		// The first index triggers exactly one rebuild.
		assertEquals(1, rebuilds.get());
		assertTrue(IndexManagerImpl.getInstance().getLastIndexedTimestamp(TYPE) > 0);
		File file = writeLater("late.txt", "late");
		// Runs each scheduled task in this thread and reschedules it.
		for (AbstractBackupServerTask task : AbstractBackupServerTask.getScheduledTasks())
			task.executeNowAndReschedule();
		// The index is present now, so the task only updates it, which picks up late.txt.
		assertEquals(1, rebuilds.get());
		assertEquals(Arrays.asList(file.toURI().toString()), find("late"));
	}
}
