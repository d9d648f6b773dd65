package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.util.ItemQueryIterator;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.IIndexingParticipant;
import com.ibm.team.fulltext.service.IndexUpdater;
import com.ibm.team.fulltext.service.internal.FullTextServiceImpl.BackupServerTask;
import com.ibm.team.fulltext.service.internal.FulltextServicePlugin.IndexingParticipantProxy;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager.IndexKind;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the fulltext index in step with repository artifacts. On a single node it stores per-type
 * last-indexed times. In a cluster it also queues modified and deleted artifacts as change events,
 * which each node replays in update.
 */
public class FulltextIndex {
    
    public final static String MODIFIED_ARTIFACT_NS = "http://com.ibm.team.fulltext.modified.sentinel";
    public final static String DELETED_ARTIFACT_NS = "http://com.ibm.team.fulltext.deleted.sentinel";
    
    /**
     * 21 days in milliseconds: 21 * 24 * 60 * 60 * 1000 = 1,814,400,000.
     */
    private final static long FULLTEXT_CHANGEEVENT_EXPIRY = 21 * 24 * 60 * 60 * 1000L;
    
    private final ITimeService timeService;

    private final IContextManagerService contextManager;

    private final IChangeEventService changeEventService;

    private final IQueryService queryService;

    private final IRepositoryItemService itemService;
    
    private final IndexManagerImpl indexManager;
    
    private final IDistributedOperationService operationService;
    
    private final IInternalConfigurationManagementService configurationManagementService;
    
    // NOTE: To prevent the overhead of adding changes to indexes on cluster nodes, an index engine
    // checks whether a full text repository is using a single or multi node
    private final boolean isInCluster;
    
    private BackupServerTask backupServerTask = null;
    
    private final IPrimaryAndBackupServersManager primaryBackupService;
    
    private boolean stopUnusedVersionsCleanUp;

    public Throwable exceptionDuringVVCGCExecution;
    
    public long lastIndexesCleanupStart;
    
    public long vvcGCLastStartTime;
    public long vvcGCDeletedResourceIndexes;
    public long vvcGCLastDuration;

    
    public FulltextIndex(IContextManagerService contextManager,
	    IQueryService queryService, IRepositoryItemService itemService,
            IChangeEventService changeEventService, ITimeService timeService,
            IDistributedOperationService operationService,
            IPrimaryAndBackupServersManager primaryAndBackupService,
            IInternalConfigurationManagementService configurationManagementService) {
        // Cluster membership is read once here and stays fixed for this instance's lifetime.
        this(operationService.isInCluster(), contextManager, queryService, itemService, changeEventService,
                        timeService, operationService, primaryAndBackupService, configurationManagementService);
    }

    public FulltextIndex(boolean isInCluster,
            IContextManagerService contextManager,
            IQueryService queryService, IRepositoryItemService itemService,
            IChangeEventService changeEventService, ITimeService timeService,
            IDistributedOperationService operationService,
            IPrimaryAndBackupServersManager primaryAndBackupService,
            IInternalConfigurationManagementService configurationManagementService) {

        this.isInCluster = isInCluster;

        this.contextManager = contextManager;
	
	this.queryService = queryService;

	this.itemService = itemService;

	this.changeEventService = changeEventService;

	this.timeService = timeService;

	this.operationService = operationService;
	
	// Every instance shares the singleton index manager, so the stored per-type times are shared
	// as well.
	this.indexManager = IndexManagerImpl.getInstance();
	
	this.primaryBackupService = primaryAndBackupService;

	this.configurationManagementService = configurationManagementService;
    }

    
    /**
     * Add artifacts to the index
     * 
     * @param artifacts
     * @throws TeamRepositoryException
     * @throws FulltextException
     */
    public void addArtifacts(Collection<IInformationArtifact> artifacts) throws TeamRepositoryException,
	    FulltextException {
	
	// The thread check keeps the backup task from re-running itself when it calls back into this
	// method from its own thread. The condition is tested again inside the lock so that only the
	// first waiting caller runs the task and clears the backup flag; later callers see the flag
	// already cleared and go straight on.
	if (backupServerTask != null && Thread.currentThread() != backupServerTask.getRunningThread()  && 
	              (primaryBackupService.isRunningOnBackupServer(IndexKind.SYNCHRONOUS) || !backupServerTask.hasRunOnce())) {
	     synchronized (this) {
                 if (primaryBackupService.isRunningOnBackupServer(IndexKind.SYNCHRONOUS) || !backupServerTask.hasRunOnce()) {
                     backupServerTask.executeNowAndReschedule();
                     primaryBackupService.setRunningOnBackupServer(false, IndexKind.SYNCHRONOUS);
                 }
            }
        }

	Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
	// The index call fills the map with the types of the indexed artifacts and their times.
	indexManager.index(artifacts, false, contextManager, mapTypeToModified, null);

	/*
	 * If we are in a single node system, store the last index update time of each artifact type
	 */
	if (!isInCluster) {
	    indexManager.storeLastIndexedTime(mapTypeToModified);
	}
	else {
	    /*
	     * If we are in a cluster, store these artifacts as modified in the database so the index gets
	     * updated from the queue. They are all added with the same time.
	     */
	    enqueueArtifacts(artifacts, MODIFIED_ARTIFACT_NS);
	}
    }


    /**
     * Remove an artifact from the index
     * 
     * @param reference
     * @param container
     * @throws PermissionDeniedException
     * @throws TeamRepositoryException
     */
    public void deleteArtifact(URIReference reference, URIReference container) throws TeamRepositoryException,
	    PermissionDeniedException {
	
	// Same guard as in addArtifacts: the backup task runs once, under the lock, before the first
	// delete from any thread other than its own.
	if (backupServerTask != null && Thread.currentThread() != backupServerTask.getRunningThread()  && 
		      (primaryBackupService.isRunningOnBackupServer(IndexKind.SYNCHRONOUS) || !backupServerTask.hasRunOnce())) {
	    synchronized (this) {
                   if (primaryBackupService.isRunningOnBackupServer(IndexKind.SYNCHRONOUS) || !backupServerTask.hasRunOnce()) {
                       backupServerTask.executeNowAndReschedule();
                       primaryBackupService.setRunningOnBackupServer(false,IndexKind.SYNCHRONOUS);
                   }
            }
        }
	
	/*
	 * If we are in a single node system, update the last index update to the current time
	 */
	try {
	    // The delete runs first; if it throws, no time is stored and nothing is queued.
	    indexManager.delete(reference, container, contextManager, null);
	    
	    if (!isInCluster) {
		indexManager.storeLastIndexedTime(reference.getType(), timeService.getCurrentTimeMillis());
            }
            else {
		/*
		 * If we are in a cluster, instead add this artifact as deleted in the database so the
		 * index gets updated from the queue.
		 */
		enqueueArtifact(reference, DELETED_ARTIFACT_NS, timeService.getCurrentTimeMillis());
	    }
	}
	catch (NoPermissionException ex) {
	    // A missing fulltext permission is reported as the repository's permission exception;
	    // other fulltext failures become TeamRepositoryException.
	    throw new PermissionDeniedException(ex.getMessage(), ex);
	}
	catch (FulltextException ex) {
	    throw new TeamRepositoryException(ex.getMessage(), ex);
	}
    }
    

    /**
     * Determines whether any artifacts have been modified or resources deleted and therefore need to be updated
     * or removed in the index. The index manager performs a per-artifact type test to determine when the index
     * was last updated and then looks up the changes for each type of artifact since that point.
     * 
     * @param monitor The progress monitor, may be null.
     * @return A set of update artifacts.
     * @throws TeamRepositoryException
     */
    public Collection<URIReference> update(final IProgressMonitor monitor) throws TeamRepositoryException {
	final Collection<URIReference> result = new HashSet<URIReference>();
	
	try {
	    /*
	     * Retrieve all registered artifact participants that can translate handles to artifacts. For each participant, test to
	     * see whether the index is up to date with respect to modifications and resource deletion.
	     */
	    final Collection<IndexingParticipantProxy> participants = FulltextServicePlugin.getDefault().getIndexingParticipants();

	    // A single node applies changes through the participants and records per-type times
	    // directly. A cluster node instead reads the queued change events written by
	    // enqueueArtifact on any node.
	    if (!isInCluster) {
		// Taken once, before the loop, so every type is checked up to the same instant, and that
		// instant becomes the next pass's starting point.
		final long until = timeService.getCurrentTimeMillis();
		
		for (IndexingParticipantProxy participantProxy : participants) {
		    IIndexingParticipant indexingParticipant = null;
		    try {
			indexingParticipant = participantProxy.getIndexingParticipant();
		    }
		    catch (Exception e) {
			log(e);
			continue;
		    }
		    
		    final String type = participantProxy.getType();
		    final long from = indexManager.getLastIndexedTimestamp(type);
		    // -1 means this type has no stored time yet. Only the current time is recorded as a
		    // baseline; changes made before it are not replayed.
		    if (from == -1) {
			Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
			mapTypeToModified.put(type, new Long(until));
			indexManager.storeLastIndexedTime(mapTypeToModified);
		    }
		    else {
			final Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
			final Collection<IInformationArtifact> modifiedArtifacts = new ArrayList<IInformationArtifact>();
			
			/*
			 * Ask the participant for deletes and modifications to previously
			 * indexed artifacts.
			 */
			indexingParticipant.updateIndex(from, until, new IndexUpdater() {
				public void delete(URIReference deletedReference, URIReference containerReference) {
				    try {
					/*
					 * Remove the resource when it has been deleted
					 */
					indexManager.delete(deletedReference, containerReference, contextManager, monitor);
					// A deletion also marks its type as changed, so that type's time is stored
					// below.
					indexManager.putModified(mapTypeToModified, null, deletedReference.getType());
					result.add(deletedReference);
				    }
				    catch (FulltextException e) {
					log(e);
				    }
				}
				
				public void update(IInformationArtifact modifiedArtifact) {
				    /*
				     * Accumulate a list of updated or add a resource info
				     */
				    modifiedArtifacts.add(modifiedArtifact);
				}
			});
			
			/*
			 * Update any artifact information from the item repository
			 */
			if (!modifiedArtifacts.isEmpty()) {
			    try {
				indexManager.index(modifiedArtifacts, false, contextManager, mapTypeToModified, monitor);
				for (IInformationArtifact modifiedArtifact : modifiedArtifacts) {
				     result.add(modifiedArtifact.getId());
				}
			    }
			    catch (FulltextException e) {
				log(e);
			    }
			}

			// Runs even when the indexing above logged a FulltextException, so the next pass
			// starts from whatever times were gathered here.
			indexManager.storeLastIndexedTime(mapTypeToModified);
		    }
		}
		
		return result;
	    }
	    
	    /*
	     * This is a cluster node, query the change events from the change journal
	     */
	    // Both kinds are read from the time stored before this pass: the delete pass may store
	    // a later one for the same type.
	    final Map<String, Long> since = new HashMap<String, Long>();
	    for (IndexingParticipantProxy participant : participants) {
		since.put(participant.getType(), indexManager.getLastIndexedTimestamp(participant.getType()));
	    }
	    result.addAll(processUpdate(
			    participants,
			    new IndexUpdate("Delete") {
				
				public List<IChangeEvent> findArtifacts(String type) {
				    return retrieveQueue(type, DELETED_ARTIFACT_NS, indexManager.getLastIndexedTimestamp(type));
				}
				
				public void processArtifacts(Collection<URIReference> references,
					IndexingParticipantProxy participant) throws FulltextException,
						TeamRepositoryException, CoreException, TeamServiceRegistryException {
				    for (URIReference ref : references) {
					indexManager.delete(ref, null, contextManager, monitor);
				    }
				}
				
				public void updateTimestamp(String type, long time) {
				    // Only persist the update timestamp if the job has not
				    // been cancelled, this will
				    // cause the timestamp to not be updated, and the artifacts
				    // to be updated next time
				    // properly
				    if (monitor == null || (monitor != null && !monitor.isCanceled())) {
					indexManager.storeLastIndexedTime(type, time);
				    }

				}
			    }, monitor));
	    
	    result.addAll(processUpdate(
			    participants,
			    new IndexUpdate("Modified") {

				public List<IChangeEvent> findArtifacts(String type) {
				    return retrieveQueue(type, MODIFIED_ARTIFACT_NS, since.get(type));
				}

				public void updateTimestamp(String type, long time) {
				    // Only persist the update timestamp if the job has not
				    // been cancelled, this will
				    // cause the timestamp to not be updated, and the artifacts
				    // to be updated next time
				    // properly
				    if (monitor == null || (monitor != null && !monitor.isCanceled())) {
					indexManager.storeLastIndexedTime(type, Math.max(time, indexManager.getLastIndexedTimestamp(type)));
				    }

				}

				public void processArtifacts(Collection<URIReference> references,
					IndexingParticipantProxy participant) throws FulltextException,
						TeamRepositoryException, CoreException, TeamServiceRegistryException {
				    final IIndexingParticipant p = participant.getIndexingParticipant();
				    // A participant that resolves to null is skipped, and its events still advance
				    // the timestamp in processUpdate.
				    if (p == null) {
					return;
				    }
				    
				    Collection<IInformationArtifact> artifacts = p.resolve(references);
				    // A null resolution indexes nothing for these references.
				    if (artifacts != null) {
					indexManager.index(artifacts, false, contextManager, null, monitor);
				    }
				}
			    }, monitor));
	}
	catch (CoreException ex) {
	    log(ex);
	}
	catch (TeamServiceRegistryException ex) {
	    log(ex);
	}
	
	return result;
    }

    /**
     * Returns the references of the changes found for the registered participants. The timestamp for each type
     * is also updated as an aside.
     */
    protected Collection<URIReference> processUpdate(Collection<IndexingParticipantProxy> participants,
	    IndexUpdate update, IProgressMonitor monitor) throws TeamRepositoryException, CoreException,
	    TeamServiceRegistryException {
	final String nodeId = getNodeId();

	// Every reference from this pass; each participant is handed only those of its own type.
	List<URIReference> references = new LinkedList<URIReference>();
	for (IndexingParticipantProxy participant : participants) {
	    // On cancellation the references gathered so far are returned, and types not yet visited
	    // keep their stored timestamp.
	    if (monitor != null && monitor.isCanceled()) {
		return references;
	    }

	    /*
	     * For each of our registered artifact participants (clients) query the change journal for any changes since
	     * the last time the index was updated. If there are any changes, then the list of artifacts will be
	     * returned, otherwise an empty list
	     */
	    final String type = participant.getType();
	    final List<IChangeEvent> elements = update.findArtifacts(type);

	    LogFactory.getLog("com.ibm.team.fulltext.common").debug(
		    new StringBuilder("Fulltext:: (Node: ").append(nodeId).append(") ").append(update.getKind()).append(
			    " artifacts: ").append(elements.size()).toString());

	    /*
	     * Determine the latest time of change for this type of artifact to possibly update the timestamp
	     */
	    long latestTime = -1;
	    List<URIReference> typeReferences = new LinkedList<URIReference>();
	    for (IChangeEvent cur : elements) {
		// An event without a time counts as -1 and never raises latestTime. If every event lacks a
		// time, -1 is what gets stored.
		long curTime = cur.getTime() != null ? cur.getTime().getTime() : -1;
		if (curTime > latestTime)
		    latestTime = curTime;

		// The title holds the artifact URI as written by enqueueArtifact, and the category is the
		// type, so the reference rebuilds the queued artifact.
		URIReference curRef = new URIReference("name", "details", type, URI.create(cur.getTitle()));
		typeReferences.add(curRef);
	    }
	    references.addAll(typeReferences);

	    if (!typeReferences.isEmpty()) {
		try {
		    /*
		     * Delete or reindex the collected references
		     */
		    update.processArtifacts(typeReferences, participant);

		    for (URIReference reference : typeReferences) {
			LogFactory.getLog("com.ibm.team.fulltext.common").debug(
				new StringBuilder("Fulltext:: (Node: ").append(nodeId).append(") ").append(update.getKind()).append(
					": ").append(reference.getURI().toString()).toString());
		    }
		}
		catch (FulltextException ex) {
		    log(ex);
		    // The timestamp stays, so that the failed events are read again on the next pass.
		    continue;
		}
	    }

	    /*
	     * If the change events queried for have been processed, then update the last processed timestamp for the
	     * this type of content
	     */
	    if (!elements.isEmpty()) {
		update.updateTimestamp(type, latestTime);

		LogFactory.getLog("com.ibm.team.fulltext.common").debug(
			new StringBuilder("Fulltext:: (Node: ").append(nodeId).append(") Added to ").append(
				update.getKind()).append(" worklist: ").append(type).append(", updated timestamp: ").append(
				latestTime).toString());
	    }
	}

	return references;
    }
    
    /**
     * One pass over the change queue: findArtifacts reads the events for a type, processArtifacts
     * applies them, and updateTimestamp records how far the pass got.
     */
    private static abstract class IndexUpdate {
	
	private final String fKind;
	
	public IndexUpdate(String kind) {
	    this.fKind = kind;
	}
	
	public String getKind() {
	    return this.fKind;
	}
	
	public abstract List<IChangeEvent> findArtifacts(String type);
	public abstract void processArtifacts(Collection<URIReference> references, IndexingParticipantProxy participant) throws FulltextException, TeamRepositoryException, CoreException, TeamServiceRegistryException;
	public abstract void updateTimestamp(String type, long time);
	
    }


    /**
     * Retrieve the change events queued for the given category and kind after the given time
     * 
     * @param category
     *            The client category
     * @param artifactKindNS
     *            The namespace containing the artifact type (deleted/added)
     * @param since
     *            The time of the last known update
     */
    private List<IChangeEvent> retrieveQueue(String category, String artifactKindNS, long since) {
	BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
	IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
	// The three arguments bind in order to category, owner namespace and time, as in the Object
	// array below. The strict greater-than keeps an event stamped exactly at since from being
	// returned again.
	query.filter(
		model.eventCategory()._eq(query.newStringArg())
	    ._and(model.eventOwnerNS()._eq(query.newStringArg()))
	    ._and(model.eventTime()._gt(query.newDateTimeArg())));
	
	try {
	    ItemQueryIterator<IChangeEventHandle> changesIter =
		new ItemQueryIterator<IChangeEventHandle>(queryService, query, new Object[] { category, artifactKindNS, new Timestamp(since) });

	    return resolveHandles(changesIter);
	}
	catch (TeamRepositoryException ex) {
	    log(ex);
	}
	
	// A failed query yields no events, so processUpdate leaves this type's timestamp unchanged and
	// the same range is queried next pass.
	return Collections.emptyList();
    }
    
    private List<IChangeEvent> resolveHandles(ItemQueryIterator<IChangeEventHandle> it) throws TeamRepositoryException {
	List<IChangeEvent> result = new LinkedList<IChangeEvent>();

	List<IChangeEventHandle> handles = new LinkedList<IChangeEventHandle>();
	while (it.hasNext()) {
	    handles.add(it.next());
	}
	
	final int handleCount = handles.size();

	List<IChangeEventHandle> handlesChunk = null;
	// Handles are fetched in chunks of at most 2048, stepping by the chunk just taken; 5000
	// handles give chunks of 2048, 2048 and 904. The step runs only after the body has set
	// handlesChunk, so with zero handles the loop body and step never run.
	for (int i = 0; i < handleCount ; i += handlesChunk.size()) {
	    handlesChunk = handles.subList(i, Math.min(i + 2048, handleCount)); 
	    final IChangeEventHandle[] handlesToFetch = handlesChunk.toArray(new IChangeEventHandle[handlesChunk.size()]);
	    IItem[] temp;

	    try {
		temp = itemService.fetchItems(handlesToFetch, IRepositoryItemService.COMPLETE);
	    } 
	    catch (TeamRepositoryException e) {
		// If the batch fetch fails, each handle in the chunk is fetched on its own. A handle that
		// still fails leaves a null slot, which is skipped below, so the result can be shorter
		// than the handle list.
		temp = new IItem[handlesToFetch.length];
		for (int j = 0; j < handlesToFetch.length; j++) {
		    try {
			temp[j] = itemService.fetchItem(handlesToFetch[j], IRepositoryItemService.COMPLETE);
		    } 
		    catch (TeamRepositoryException ex) {
			log(ex);
		    }
		}
	    }
	    for (int j = 0; j < temp.length; j++) {
		if (temp[j] != null) {
		    result.add((IChangeEvent) temp[j]);
		}
	    }
	}
	
	return result;
    }
    
    /**
     * Enqueue an item in the queue to be processed.
     * 
     * @param artifacts
     *            The artifacts to enqueue
     * @param artifactKindNS
     *            The namespace containing the artifact type (modified or added)
     * @throws TeamRepositoryException
     *             if an error occurs during enqueuing the artifact.
     */
    private void enqueueArtifacts(Collection<IInformationArtifact> artifacts, String artifactKindNS)
	    throws TeamRepositoryException {
	// Every artifact is attempted even after a failure; the first exception is rethrown once all
	// have been tried, and every failure is logged.
	TeamRepositoryException tre = null;

	final long currentTime = timeService.getCurrentTimeMillis();
	for (IInformationArtifact cur : artifacts) {
	    try {
		enqueueArtifact(cur.getId(), artifactKindNS, currentTime);
	    } 
	    catch (TeamRepositoryException ex) {
		if (tre == null)
		    tre = ex;
		log(ex);
	    }
	}

	if (tre != null)
	    throw tre;
    }

    private void enqueueArtifact(URIReference reference, String artifactKindNS, long time)
	    throws TeamRepositoryException {
	// The context, namespace, category, title and time set here are the fields retrieveQueue
	// filters on and processUpdate reads back.
	IChangeEvent event = IChangeEvent.FACTORY.newInstance(null);

	event.setContextId(IContext.PUBLIC);
	event.setOwnerNamespace(artifactKindNS);
	event.setCategory(reference.getType());
	event.setTitle(reference.getURI().toString());
	event.setTime(new Timestamp(time));
	// The event expires 21 days after it is saved. Its time comes from timeService, but the expiry
	// is based on the system clock.
	event.setExpiration(new Timestamp(System.currentTimeMillis() + FULLTEXT_CHANGEEVENT_EXPIRY));

	this.changeEventService.save(event);
    }
    
    private String getNodeId() {
	return operationService.humanReadableNodeId();
    }
    
    private void log(Exception ex) {
        Logger.getLogger(FullTextServiceImpl.class).error(ex.getMessage(), ex);
    }
    
    public void setBackupServerTask(BackupServerTask task){
        this.backupServerTask = task;
    }


   public void stopUnusedVersionsCleanUp() {
            stopUnusedVersionsCleanUp = true;
   }
    
   public void cleanUpUnusedVersions()  {
        // Only configuration-aware servers have unused versions to clean up.
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            return;
        }
        try {
            exceptionDuringVVCGCExecution = null;
            lastIndexesCleanupStart = timeService.getCurrentTimeMillis();
            // The window runs from the start of the last completed run up to now.
            List<IItemHandle> results = getUnreferencedStorageURLsSince(vvcGCLastStartTime, lastIndexesCleanupStart);
            if (results != null) {
                // Counters and the stop flag are reset only when there is something to scan.
                vvcGCDeletedResourceIndexes = 0;
                vvcGCLastDuration = -1;
                stopUnusedVersionsCleanUp = false;
                info("Unused indexes cleanup task started");
                int i = 0, size = results.size();
                // The stop flag is checked before and after each handle, so a stop request ends
                // the scan within one deletion.
                while (i < size && !stopUnusedVersionsCleanUp) {                
                    IItemHandle handle = results.get(i++);
                    // Only handles with a state id have a state location whose index can be
                    // removed.
                    if (handle.hasStateId()) {
                        String resourceUrl = Location.stateLocation(handle,null).toRelativeUri().toString();
                        indexManager.delete(resourceUrl, null);
                        vvcGCDeletedResourceIndexes++;
                    }
                    if (stopUnusedVersionsCleanUp) {
                            break;
                    }
                }
                // The window start advances only on a full run. A stopped run is rescanned next
                // time from the old start, and its duration stays -1.
                if (!stopUnusedVersionsCleanUp) {
                    vvcGCLastStartTime = lastIndexesCleanupStart;
                    vvcGCLastDuration = System.currentTimeMillis() - vvcGCLastStartTime;                        
                    info("Unused indexes cleanup task completed, total GraphNames deleted: " + vvcGCDeletedResourceIndexes + " duration: " + (vvcGCLastDuration / 1000) + "s");
                    indexManager.flushAllWriters(null);                                               
                }            
            }
        } 
        catch (Throwable e) {
            // The failure is kept for callers that read the field and then rethrown unchecked;
            // errors are wrapped the same way.
            exceptionDuringVVCGCExecution = e;
            throw new RuntimeException(e);
        }
    }
    
    private void info(String message) {
        Logger.getLogger(FullTextServiceImpl.class).info(message);
    }
    
    private List<IItemHandle> getUnreferencedStorageURLsSince(long vvcGCLastStartTime, long lastIndexesCleanupStart) throws TeamRepositoryException {
        return configurationManagementService.getUnreferencedHandlesByModifiedSince(vvcGCLastStartTime, lastIndexesCleanupStart);
    }
}
