/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository's items: the root item, whose id is made once and kept in the data folder, and
 * the saved change events, which queries find.
 */
public class Repository implements IRepositoryItemService, IChangeEventService, IQueryService {

	private final File fRootFile;
	private final Map<UUID, IItem> fItems = new ConcurrentHashMap<UUID, IItem>();

	public Repository(File dataFolder) {
		fRootFile = new File(dataFolder, "repository-root"); //$NON-NLS-1$
	}

	public synchronized IItem getRepositoryRoot() throws TeamRepositoryException {
		try {
			if (!fRootFile.exists()) {
				fRootFile.getParentFile().mkdirs();
				Files.write(fRootFile.toPath(), UUID.generate().getUuidValue().getBytes(StandardCharsets.UTF_8));
			}
			UUID id = UUID.valueOf(new String(Files.readAllBytes(fRootFile.toPath()), StandardCharsets.UTF_8).trim());
			return new Handle("RepositoryRoot", id, null, false); //$NON-NLS-1$
		} catch (IOException | IllegalArgumentException e) {
			throw new TeamRepositoryException("Cannot read the repository root " + fRootFile, e); //$NON-NLS-1$
		}
	}

	public IItem[] fetchItems(IItemHandle[] handles, int profile) throws TeamRepositoryException {
		IItem[] items = new IItem[handles.length];
		for (int i = 0; i < handles.length; i++) {
			items[i] = fetchItem(handles[i], profile);
		}
		return items;
	}

	public IItem fetchItem(IItemHandle handle, int profile) throws TeamRepositoryException {
		IItem item = fItems.get(handle.getItemId());
		if (item == null)
			throw new TeamRepositoryException("No item " + handle.getItemId()); //$NON-NLS-1$
		return item;
	}

	public void save(IChangeEvent event) throws TeamRepositoryException {
		fItems.put(event.getItemId(), event);
	}

	/**
	 * Finds the unexpired change events that the query's filter accepts.
	 */
	public List<IItemHandle> queryItems(IItemQuery query, Object[] arguments) throws TeamRepositoryException {
		long now = System.currentTimeMillis();
		List<IItemHandle> result = new ArrayList<IItemHandle>();
		for (IItem item : fItems.values()) {
			if (item instanceof ChangeEvent) {
				ChangeEvent event = (ChangeEvent) item;
				if (!event.isExpired(now) && (query.getFilter() == null || query.getFilter().matches(event::get, arguments)))
					result.add(event);
			}
		}
		return result;
	}
}
