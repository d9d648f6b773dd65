/*
 * Base for tests that need a running Server: before each test it starts one on a "data" folder
 * inside a new temporary folder with the map from settings(), keeps it and its full-text service
 * in fields, and stops it after. Helpers build artifacts, index them, count text index rebuilds
 * and turn results into URI strings.
 */
package standin;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.textindex.AbstractTextIndexer;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in server on a fresh data folder before each test, as the start does, and
 * stops it after.
 */
public abstract class ServerTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Server server;
	protected IFullTextService fts;

	@Before
	public void startServer() throws Exception {
		// Subclasses override settings() to start with other options.
		server = Server.start(folder.newFolder("data"), settings());
		fts = server.fullText;
	}

	@After
	public void stopServer() throws Exception {
		// Null when the start failed.
		if (server != null)
			server.stop();
	}

	/**
	 * @return the settings the server starts with (see Server.set)
	 */
	protected Map<String, String> settings() {
		return new HashMap<String, String>();
	}

	/**
	 * @return the number of times the text indexes are rebuilt from now on
	 */
	protected AtomicInteger countRebuilds() {
		AtomicInteger rebuilds = new AtomicInteger();
		// Only preRebuildTextIndex counts, so each rebuild adds one; both calls report OK.
		server.textIndexers.register(new AbstractTextIndexer() {
			public IStatus preRebuildTextIndex() {
				rebuilds.incrementAndGet();
				return Status.OK_STATUS;
			}

			public IStatus rebuildTextIndex() {
				return Status.OK_STATUS;
			}
		});
		return rebuilds;
	}

	protected static InformationArtifactAdapter artifact(String id, String type, String name, String content) {
		// The name is also used as details; the id goes through URI.create, so it must be valid
		// URI syntax. Null content gives no reader.
		return new InformationArtifactAdapter(new URIReference(name, name, type, URI.create(id)), null,
				content != null ? new StringReader(content) : null, null, null, null);
	}

	protected void index(IInformationArtifact... artifacts) throws TeamRepositoryException {
		fts.index(Arrays.asList(artifacts), false);
	}

	/**
	 * Keeps the order of the results.
	 */
	protected static List<String> uris(IScoredResult[] results) {
		List<String> uris = new ArrayList<String>();
		for (IScoredResult result : results)
			uris.add(result.getResult().getURI().toString());
		return uris;
	}
}
