/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.migration.textindex.AbstractTextIndexer;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

/**
 * Rebuilds the text indexes: every registered text indexer prepares, then every one rebuilds.
 * Each status that is not OK is logged.
 */
public class TextIndexers implements ITextIndexerService {

	private final List<AbstractTextIndexer> fIndexers = new CopyOnWriteArrayList<AbstractTextIndexer>();

	public void register(AbstractTextIndexer indexer) {
		fIndexers.add(indexer);
	}

	public void rebuildTextIndexes(boolean force) {
		for (AbstractTextIndexer indexer : fIndexers) {
			log(indexer.preRebuildTextIndex());
		}
		for (AbstractTextIndexer indexer : fIndexers) {
			log(indexer.rebuildTextIndex());
		}
	}

	private void log(IStatus status) {
		if (status.getSeverity() == IStatus.ERROR)
			LogFactory.getLog(TextIndexers.class).error(status.getMessage());
		else if (status.getSeverity() == IStatus.WARNING)
			LogFactory.getLog(TextIndexers.class).warn(status.getMessage());
	}
}
