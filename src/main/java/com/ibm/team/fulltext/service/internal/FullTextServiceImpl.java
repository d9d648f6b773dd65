/*
 * Provides full-text search and indexing as a repository service. Each search entry point resolves
 * the caller's visible contexts, with most search paths skipping this for admins, and hands the
 * query to IQueryManager.INSTANCE. When configuration handles are given, results are then filtered
 * by configuration, and NoPermissionException and FulltextException are rethrown as repository
 * exceptions. Indexing and deletion go through one FulltextIndex per service instance, built
 * lazily on first use, while activate() configures and starts the IndexManagerImpl singleton and,
 * on a set-up server outside local repotools runs, schedules a BackupServerTask. That task
 * recreates a missing index and brings the index up to date under an admin context, and
 * deactivate() detaches it and shuts the manager down.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IIndexingCounter;
import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.service.internal.query.IQueryManager;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.fulltext.service.SearchOptionsExtended;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.common.JFSCJKAnalyzer;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.setup.ISetupStatusService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

public class FullTextServiceImpl extends AbstractService implements IFullTextService {
    
    /**
     * Configuration keys read in activate(): the CJK key is read as a Boolean, while the stemmer
     * key is compared as a string, so any value other than "true" or "false" leaves the manager's
     * stemmer setting untouched.
     */
    public final static String CFG_ACTIVATE_CJK_ANALYZER = "lucene.cjk.analyzer.enabled"; //$NON-NLS-1$
    public final static String CFG_ACTIVATE_LANGUAGE_STEMMER = "lucene.language.stemmer.enabled"; //$NON-NLS-1$
	/**
	 * Static, so across all instances in the class loader the index location is logged at most
	 * once; updateIndexBaseLocation claims it with getAndSet.
	 */
	private static final AtomicBoolean fgLoggedLocation= new AtomicBoolean(false);
	
    /**
     * Volatile so the unsynchronized first null check in getIndex sees a fully built index;
     * deactivate sets it back to null, so the next getIndex call builds a new one.
     */
    private volatile FulltextIndex fIndex = null;
    /**
     * Static and shared by all instances, although the index it guards is held per instance.
     */
    private static final Object CREATION_LOCK = new Object();
    /**
     * Counter category shared by search and indexing timings; counters are keyed by this category,
     * the artifact type and a label.
     */
    private final static String FULL_TEXT_INDEXING_AND_SEARCH= "Full Text Indexing and Search"; //$NON-NLS-1$
    
	/**
	 * Configuration key for the index base directory; its value is passed to IndexConfig on
	 * activation and on every configuration change.
	 */
	public final static String KEY_INDEX_LOCATION = "indexLocation"; //$NON-NLS-1$
	
    /**
     * Assigned in activate(); the timed searches and the indexing counter dereference it, so they
     * need activation first.
     */
    protected ICounterService counterService;
    /**
     * Null unless activate() scheduled a task; deactivate() stops it and renderProgress reports
     * its running state.
     */
    private BackupServerTask task;
    private static final String PROGRESS_NAME = "jazz:fullTextIndexer";
    
    /**
     * Returns true when the collection returned by the index update is not empty.
     */
    public boolean updateIndex(IProgressMonitor monitor) throws TeamRepositoryException {
       return !getIndex().update(monitor).isEmpty();
    }

    /**
     * Public form without language or configurations; null configurations make getConfigFilter
     * return null, so results are not filtered by configuration.
     */
    public IScoredResult[] find(String text, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException {
        return find(text, (String)null, searchScope, constrainType, owners, (IConfigurationHandle[])null);
    }
		
    private IScoredResult[] find(String text, String language, String[] searchScope, String constrainType, UUID[] owners, IConfigurationHandle[] configs) throws TeamRepositoryException {
        long searchTimeStart = System.currentTimeMillis();
        IRangeCounter searchTimeCounter = null;
        // The timing counter is keyed by constrainType, or else by the first search scope entry;
        // e.g. constrainType null and scope {"a","b"} times under "a", while null type and empty
        // scope record no timing.
        String type = constrainType;
        if (type == null && (searchScope != null) && (searchScope.length > 0))
            type = searchScope[0];
        if (type != null) {
            searchTimeCounter = (IRangeCounter)counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)");
            if (searchTimeCounter == null)
                searchTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)");
        }
        // Checked only after the counter lookup, so a null text can still create a counter before
        // the assertion fails.
        Assert.isNotNull(text, Messages.getString("FullTextServiceImpl.ERROR_TEXT_NULL")); //$NON-NLS-1$
        
        // Admins pass null instead of a context set; other callers pass getContextFilter's result,
        // which is empty when read permission checks are disabled.
        Set<UUID> contexts = (isAdmin() ? null : getContextFilter());
		try {
			List<IScoredResult> result = IQueryManager.INSTANCE.find(contexts,owners, text, language, searchScope, constrainType,false,getConfigFilter(configs));
	    	// Elapsed time is recorded only when the query returns normally; a thrown exception
	    	// skips the counter update.
	    	if (searchTimeCounter != null) {
	           long searchTime = System.currentTimeMillis() - searchTimeStart;
	           counterService.updateCounter(searchTimeCounter, searchTime);
	        }	        
			return result.toArray(new IScoredResult[result.size()]);
		} catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
	   		throw new TeamRepositoryException(e.getMessage(), e);
		}
    }

    public IScoredResult[] findDuplicateByReference(String id, String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        return findDuplicateByReference(id, name, content, (String)null, type, searchScope, owners, (IConfigurationHandle[])null);
    }
   
    /**
     * Only id and type are asserted; name, content and language pass through to the query manager
     * as given.
     */
    private IScoredResult[] findDuplicateByReference(String id, String name, String content, String language, String type, String[] searchScope, UUID[] owners, IConfigurationHandle[] configs) throws TeamRepositoryException {
    	Assert.isNotNull(id, Messages.getString("FullTextServiceImpl.ERROR_ID_NULL")); //$NON-NLS-1$
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$
        // Same admin exemption as find: admins pass null, others pass their visible contexts.
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();
    	try {
    		List<IScoredResult> result = IQueryManager.INSTANCE.findDuplicateByReference(contexts, owners, id, name, content,language, type, searchScope,getConfigFilter(configs));
    		return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
	   		throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

    public IScoredResult[] findDuplicate(String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        return findDuplicate(name, content, (String)null, type, searchScope, owners, (IConfigurationHandle[])null);
    }

    /**
     * Only type is asserted; name and content may be null here.
     */
    private IScoredResult[] findDuplicate(String name, String content, String language, String type, String[] searchScope, UUID[] owners, IConfigurationHandle[] configs) throws TeamRepositoryException {
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_TYPE_NULL")); //$NON-NLS-1$
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();
    	try {
    		List<IScoredResult> result = IQueryManager.INSTANCE.findDuplicate(contexts,owners, name, content, language,type, searchScope,getConfigFilter(configs));
    		return result.toArray(new IScoredResult[result.size()]);
    	} catch (NoPermissionException e) {
    		throw new PermissionDeniedException(e.getMessage(), e);
    	} catch (FulltextException e) {
    		throw new TeamRepositoryException(e.getMessage(), e);
    	}
    }

    public IScoredResult[] findRelatedByReference(String id, String type) throws TeamRepositoryException {
    	return findRelatedByReference(id, type, (IConfigurationHandle[])null);
    }
    	
   /**
    * Unlike find, this path builds the context filter even for admins, so they are not exempt.
    */
   private IScoredResult[] findRelatedByReference(String id, String type, IConfigurationHandle[] configHandles) throws TeamRepositoryException {
    	Assert.isNotNull(id, Messages.getString("FullTextServiceImpl.ERROR_RELATED_TYPE_NULL")); //$NON-NLS-1$
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$
        Set<UUID> contexts = getContextFilter();
    	
    	try {
    		List<IScoredResult> result = IQueryManager.INSTANCE.findRelatedByReference(contexts, id, type,getConfigFilter(configHandles));
    		return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
	   		throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

   public IScoredResult[] findRelated(String name, String content) throws TeamRepositoryException {
	   return findRelated(name, content, (String)null, (IConfigurationHandle[])null);
   }

   /**
    * No arguments are asserted, and as with findRelatedByReference the context filter applies to
    * admins too.
    */
   private IScoredResult[] findRelated(String name, String content, String language, IConfigurationHandle[] configs) throws TeamRepositoryException {
	  Set<UUID> contexts = getContextFilter();
   		
	   try {
		List<IScoredResult> result = IQueryManager.INSTANCE.findRelated(contexts, name, content, language,getConfigFilter(configs));
		return result.toArray(new IScoredResult[result.size()]);
	   } catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
	  } catch (FulltextException e) {
		throw new TeamRepositoryException(e.getMessage(), e);
	   }
   }
   
   /**
    * Dispatches on searchType; configurations come only from SearchOptionsExtended, so a plain
    * SearchOptions is never configuration-filtered, and an unlisted type returns null, which
    * callers must handle.
    */
   public IScoredResult[] search(SearchOptions options) throws TeamRepositoryException {
	   IConfigurationHandle[] configs = null;
	   if (options instanceof SearchOptionsExtended)
		   configs = ((SearchOptionsExtended)options).vvcConfigurations;
	   
       switch (options.searchType) {
       case FIND:
           // FIND uses options.content as the query text and constrainType, whereas the duplicate
           // searches use options.type.
           return find(options.content, options.language, options.searchScope, options.constrainType, options.owners, configs);

       case FIND_DUPLICATE:
           return findDuplicate(options.name, options.content, options.language, options.type, options.searchScope, options.owners, configs);

       case FIND_DUPLICATE_BY_REFERENCE:
           return findDuplicateByReference(options.id, options.name, options.content, options.language, options.type, options.searchScope, options.owners, configs);

       case FIND_RELATED:
           return findRelated(options.name, options.content, options.language, configs);

       case FIND_RELATED_BY_REFERENCE:
           return findRelatedByReference(options.id, options.type, configs);

       case FIND_BY_CONTAINER_REFERENCE:
           return findByContainerReferences(options.containerReferences, options.searchScope, options.constrainType, options.owners, configs);

       default:
           return null;
       }

	}

	/**
	 * Mirrors find: same counter key selection, same admin exemption and timing recorded only on
	 * success, but queries by container references instead of text.
	 */
	private IScoredResult[] findByContainerReferences(
			URIReference[] containerReferences, String[] searchScope,
			String constrainType, UUID[] owners, IConfigurationHandle[] configs)
			throws TeamRepositoryException {
        long qstart = System.currentTimeMillis();
        IRangeCounter searchTimeCounter = null;
        String type = constrainType;
        if (type == null && (searchScope != null) && (searchScope.length > 0))
            type = searchScope[0];
        if (type != null) {
            searchTimeCounter = (IRangeCounter)counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)");
            if (searchTimeCounter == null)
                searchTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)");
        }
        // A null references array fails here, after any timing counter was already looked up or
        // created.
        Assert.isNotNull(containerReferences, Messages.getString("FullTextServiceImpl.ERROR_TEXT_NULL")); //$NON-NLS-1$
        
        Set<UUID> contexts = (isAdmin() ? null : getContextFilter());
		try {
			List<IScoredResult> result = IQueryManager.INSTANCE.findByContainerReferences(contexts,owners, containerReferences, searchScope, constrainType,getConfigFilter(configs));
	    	if (searchTimeCounter != null) {
	           long queryTime = System.currentTimeMillis() - qstart;
	           counterService.updateCounter(searchTimeCounter, queryTime);
	        }	        
			return result.toArray(new IScoredResult[result.size()]);
		} catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
	   		throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

   /**
    * Checks permission before anything is indexed; when run synchronously, failures raised inside
    * the Runnable are carried out through one-element holders because run() cannot throw checked
    * exceptions.
    */
   public void index(final Collection<IInformationArtifact> artifacts, boolean runAsync) throws TeamRepositoryException {
   	Assert.isNotNull(artifacts, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_NULL")); //$NON-NLS-1$

   	assertWritePermission(artifacts);
    
    // Holders written by the Runnable and read after it returns; a repository exception is
    // rethrown before a runtime one.
    final TeamRepositoryException[] teamRepositoryException = new TeamRepositoryException[1];
    final RuntimeException[] runtimeException = new RuntimeException[1];

    Runnable indexRunnable = new Runnable() {
        
        public void run() {
	   		try {
                // Debug log of the batch size, then one entry per artifact id, each tagged with
                // this node's readable id.
                LogFactory.getLog("com.ibm.team.fulltext.common")
                        .debug(new StringBuilder("Fulltext:: (Node: ")
                                .append(FullTextServiceImpl.this
                                        .getService(IDistributedOperationService.class)
                                        .humanReadableNodeId()).append(") Indexing artifacts: ")
                                .append(artifacts.size()).toString());
                for (IInformationArtifact cur : artifacts) {
                    LogFactory.getLog("com.ibm.team.fulltext.common")
                            .debug(new StringBuilder("Fulltext:: (Node: ")
                                    .append(FullTextServiceImpl.this
                                            .getService(IDistributedOperationService.class)
                                            .humanReadableNodeId()).append(") Indexing: ")
                                    .append(cur.getId()).toString());
                }
	   		    
		        getIndex().addArtifacts(artifacts);
			} catch (NoPermissionException e) {
                teamRepositoryException[0] = new PermissionDeniedException(e.getMessage(), e);
			} catch(FulltextException e) {
                teamRepositoryException[0] = new TeamRepositoryException(e.getMessage(), e);
		    } catch(RuntimeException e) {
                runtimeException[0] = e;
			} catch(TeamRepositoryException e) {
                teamRepositoryException[0] = e;
		    } finally {
		    	// Runs even when indexing fails, so content artifacts are released on every
		    	// outcome of a synchronous run.
		    	dispose(artifacts);
	        }
        }
    };
    
        
    // The asynchronous branch does not run the Runnable; it wraps the artifacts in an AsyncParam
    // and registers a task to run after the outermost transaction, so both holders stay null and
    // nothing is thrown here.
    if (runAsync) {
       AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
       asyncParam.setParameter(artifacts);
   	ITransactionService transactionService = getService(ITransactionService.class);
   	
   	transactionService.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.fulltext", "asyncIndexing", new EObject[]{(EObject) asyncParam});
    } else {
       indexRunnable.run();
    }
        
    // Reached after a synchronous run; a permission failure surfaces as PermissionDeniedException,
    // other index failures as TeamRepositoryException.
    if (teamRepositoryException[0] != null) {
       throw teamRepositoryException[0];
    }
    if (runtimeException[0] != null) {
       throw runtimeException[0];
    }
   }

   /**
    * Double-checked locking on fIndex; the service handles are fetched only on the first call, so
    * this must not run before the service is activated.
    */
   private FulltextIndex getIndex() {
	        if (fIndex == null) {
	            synchronized (CREATION_LOCK) {
	                if (fIndex == null)
	                	fIndex = new FulltextIndex(
	                            getService(IContextManagerService.class),//
	                            getService(IQueryService.class),//
	                            getService(IRepositoryItemService.class), 
	                            getService(IChangeEventService.class), //
	                            getService(ITimeService.class),
	                            getService(IDistributedOperationService.class),
	                            getService(IPrimaryAndBackupServersManager.class),
	                            getService(IInternalConfigurationManagementService.class));
	            }
	        }
	        
	        return fIndex;
	    }

    
	/**
	 * Disposes only ContentInformationArtifact instances; other artifact types are left as they
	 * are.
	 */
	private void dispose(Collection<IInformationArtifact> artifacts) {
		Iterator<IInformationArtifact> iterator = artifacts.iterator();
		while (iterator.hasNext()) {
			IInformationArtifact artifact = iterator.next();
			if (artifact instanceof ContentInformationArtifact) {
				((ContentInformationArtifact)artifact).dispose();
			}
		}
	}

     /**
      * Asserts the reference and its type; the container is not checked and is passed to the index
      * unchanged.
      */
     public void delete(URIReference reference, URIReference container) throws TeamRepositoryException {
        Assert.isNotNull(reference, Messages.getString("FullTextServiceImpl.ERROR_REFERENCE_NULL")); //$NON-NLS-1$
        Assert.isNotNull(reference.getType(), Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$

        getIndex().deleteArtifact(reference, container);
     }

     @Override
     protected void activate() {
         // The index base location is set before the index manager starts, so startup uses the
         // configured directory.
         super.activate();
         updateIndexBaseLocation(true);
         // Must precede the indexing counter below, whose callback reads this field.
         counterService = getService(ICounterService.class);
         try {
             // init index manager
             IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
             
             // The language is read from the locale service on each call, so locale changes apply
             // without restarting.
             indexManager.setIndexingLanguage(new IIndexingLanguage() {
                 
                 public String getLanguage() {
                     return getService(ILocaleService.class).getLocale().getLanguage();
                 }
             });
             
             // Only an explicit true installs the CJK analyzer; a missing or false value leaves
             // the manager's current analyzer.
             Boolean activateCJKAnalyzerConfig = getBooleanConfigProperty(CFG_ACTIVATE_CJK_ANALYZER);
             if ((activateCJKAnalyzerConfig != null) && activateCJKAnalyzerConfig) {
                 // Lucene analyzer with 2.9 compatibility and an empty stop-word set.
                 Analyzer cjkAnalyzer = new JFSCJKAnalyzer(Version.LUCENE_29, Collections.<String>emptySet()); 
                 indexManager.setCJKAnalyzer(cjkAnalyzer);
             }
             
             // Three-way setting: "true" turns stemming on, "false" turns it off, and anything
             // else keeps the manager's own choice.
             String activateLanguageStemmerConfig = getStringConfigProperty(CFG_ACTIVATE_LANGUAGE_STEMMER);
             if (Boolean.TRUE.toString().equals(activateLanguageStemmerConfig)) {
                 indexManager.setUseLanguageStemmer(WordSpliter.Stemmer.ON);
             } else if (Boolean.FALSE.toString().equals(activateLanguageStemmerConfig)) {
                 indexManager.setUseLanguageStemmer(WordSpliter.Stemmer.OFF);
             }
             
             // The index is named after the repository root item's UUID.
             indexManager.setFullTextIndexName(getFullIndexName());
                
             // Records indexing time per artifact type under the same category as search timing,
             // creating the counter on first use.
             indexManager.setIndexingTimeCounter(new IIndexingCounter() { 
                 @Override
                 public void incrementCounter(String type, long indexTime) {
                     // Kept per call: indexing of another type may run at the same time.
                     IRangeCounter indexingTimeCounter = (IRangeCounter) counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Indexing time (ms)"); //$NON-NLS-1$
                     if (indexingTimeCounter == null)
                         indexingTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Indexing time (ms)"); //$NON-NLS-1$
                     counterService.updateCounter(indexingTimeCounter, indexTime);
                 }                        
             });
            
             // creates index managers and switches to backup server if necessary
             indexManager.startup();
             
            // The backup task is scheduled only when setup has run and no local repotools command
            // is executing, and is then attached to the index.
            if (!isRunningLocalRepotoolsCommand() && getService(ISetupStatusService.class).hasSetupBeenRun()) {
                task = new BackupServerTask(getService(IPrimaryAndBackupServersManager.class));
                task.schedule();
                getIndex().setBackupServerTask(task);
            }
         } catch (FulltextException e) {
        	 Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e); 
         } catch (TeamRepositoryException e) {
        	 Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e); 
         }
     }
     
    /*
     * Whether a local repotools command is currently executing; the backup server task is not scheduled then.
     */
    private boolean isRunningLocalRepotoolsCommand() {
        // Reads a process-wide property, defaulting to false when it is not set.
        RepositoryServiceProperties props = RepositoryServiceProperties.INSTANCE;
        return (props.getBooleanProperty("com.ibm.team.repository.service.internal.executingLocalRepotoolsCommand", Boolean.FALSE)); //$NON-NLS-1$
    }

    @Override
    protected void deactivate() {
        try {
            // detach and stop the backup server task
            getIndex().setBackupServerTask(null);
            if (task != null) {
                task.stopAndUnschedule();
            }
            // Checks the field directly rather than calling getIndex, since this step needs no
            // index to exist.
            if (fIndex != null) {
            	fIndex.stopUnusedVersionsCleanUp();
            }
            
            // shutdown all index managers
            IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
            indexManager.shutdown();
        } catch (FulltextException e) {
        	 Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e); 
		}
         // Cleared outside the try, so the index is dropped even when manager shutdown throws.
         fIndex = null;
        
         super.deactivate();
     }
	
	public void cleanUpUnusedVersions() {
	    getIndex().cleanUpUnusedVersions();
	}
	
	@Override
	protected void configurationChanged() {
		// Re-applies the index location on each configuration change but never logs it, since
		// logging is requested only from activate().
		super.configurationChanged();
		updateIndexBaseLocation(false);
	}
	
	/**
	 * Always pushes the configured base location to IndexConfig; the log path runs once per class
	 * loader, and only on a server that is not a team server.
	 */
	private void updateIndexBaseLocation(boolean logLocation) {
		String indexBaseLocation = getStringConfigProperty(KEY_INDEX_LOCATION);
		IndexConfig.setIndexBaseLocation(indexBaseLocation);
		
		if (logLocation && !fgLoggedLocation.getAndSet(true)) {
			// log out if not a Jazz server
			boolean isTeamServer = getService(IServerDescriptionService.class).isThisJazzTeamServer();
			if (!isTeamServer) {
				// log out the location details
				Logger logger= Logger.getLogger(FullTextServiceImpl.class);
				// Sets this class's logger to INFO, which stays in effect for later messages from
				// this class too.
				logger.setLevel(Level.INFO);				
				File location= new File(IndexConfig.getIndexLocation(null, getFullIndexName(), true));
				String absLocation;
				try {
					// Prefers the canonical path and falls back to the absolute path when
					// resolving it throws.
					absLocation= location.getCanonicalPath();
				} catch (IOException e) {
					absLocation= location.getAbsolutePath();
				}
				
				// Three outcomes: no property set gives a warning; a relative value like "indexes"
				// gives an info line with both that value and the resolved path; an absolute value
				// logs the resolved path.
				if (indexBaseLocation == null) {
					// no index location property configured
					logger.warn(Messages.getString("FullTextServiceImpl.MISSING_INDEX_LOCATION_PROPERTY")); //$NON-NLS-1$
				}
				else if (!(new File(indexBaseLocation)).isAbsolute()) {
					logger.info(NLS.bind(Messages.getString("FullTextServiceImpl.RELATIVE_INDEX_LOCATION"), indexBaseLocation, //$NON-NLS-1$
							new Object[] {absLocation}));
				}
				else {
					String msg= NLS.bind(Messages.getString("FullTextServiceImpl.INDEX_LOCATION"), absLocation); //$NON-NLS-1$
					logger.info(msg);
				}
			}
		}
	}

	/**
	 * @param artifacts
	 * @throws TeamRepositoryException if the current user does not have write permission in the given artifacts
	 */
	private void assertWritePermission(Collection<IInformationArtifact> artifacts) throws TeamRepositoryException {
		// With read permission checks disabled every artifact passes; otherwise each non-null
		// context, container context and owner must pass isUserInContext, and the first failure
		// throws.
		IContextManagerService contextManagerService= getService(IContextManagerService.class);
		if (!contextManagerService.isReadPermissionEnabled())
		    return;

		for (Iterator<IInformationArtifact> iterator= artifacts.iterator(); iterator.hasNext();) {
			IInformationArtifact artifact= iterator.next();
			UUID artifactContext= artifact.getContext();
			UUID containerContext= artifact.getContainerContext();
			UUID artifactOwner= artifact.getOwner();
			
			if (artifactContext != null && !contextManagerService.isUserInContext(artifactContext)) {
				throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			}
			
			if (containerContext != null && !contextManagerService.isUserInContext(containerContext)) {
				throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			}
			
			if (artifactOwner != null && !contextManagerService.isUserInContext(artifactOwner)) {
				throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * @return <code>true</code> if the current user is part of the Administrator group
	 */
	private boolean isAdmin() {
	    IPermissionService permissionService = getService(IPermissionService.class);
	    try {
	        // The check reports denial by throwing PermissionDeniedException, which is mapped to
	        // false.
	        permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
	        return true;
	    } catch (PermissionDeniedException e) {
	        return false;
	    }
    }
	
	private Set<UUID> getContextFilter() throws TeamRepositoryException {
		IContextManagerService contextManagerService= getService(IContextManagerService.class);
		// When read permission is disabled, callers get an empty set instead of the visible
		// contexts.
		if (!contextManagerService.isReadPermissionEnabled())
		    return Collections.emptySet();

		return getVisibleContexts(contextManagerService);
	}
	
	/**
	 * 
	 * @return a set contains all the contexts accessible by the current user + public context
	 * @throws TeamRepositoryException
	 */
	private Set<UUID> getVisibleContexts(IContextManagerService contextManagerService) throws TeamRepositoryException {
		// Union of public contexts, the user's contexts and IContext.PUBLIC; the set removes
		// duplicates, e.g. public {A} and user {A,B} give {A,B,PUBLIC}.
		UUID[] publicContexts = contextManagerService.getPublicContexts();
		UUID[] userContexts   = contextManagerService.getAllUserContexts();

		// Sized for the sum of both arrays; duplicates only leave capacity unused.
		Set<UUID> visibleContexts = new HashSet<UUID>(publicContexts.length + userContexts.length);
		
		for (UUID publicContext : publicContexts)
			visibleContexts.add(publicContext);
		
		for (UUID userContext : userContexts)
			visibleContexts.add(userContext);
		
		visibleContexts.add(IContext.PUBLIC);
		
		return visibleContexts;
	}

	/**
	 * Backup, backup size, cleanup, disk space and corruption checks all delegate to the
	 * IndexManagerImpl singleton.
	 */
	public void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException {
		IndexManagerImpl.getInstance().backup(zipOut, backupId, backupIndexProgressMap);
	}

	/**
	 * Resolves the location from IndexConfig's base directory and this repository's index name.
	 */
	public String getIndexLocation() {
		return IndexConfig.getIndexLocation(null, getFullIndexName(), true);
	}
	
	/**
	 * @return long returns the current number of bytes allocated for the fulltext index
	 */
	public long getIndexDiskSpace() {
		return IndexManagerImpl.getInstance().getDiskSpace();
	}
	
	public String getFullIndexName() {
		try {
			// The repository root item's UUID string names the index; on failure the error is
			// logged and an empty name is returned instead of throwing.
			return getService(IRepositoryItemService.class).getRepositoryRoot().getItemId().getUuidValue();
		} catch (TeamRepositoryException e) {
	        Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
			return "";
		}
	}

	public long getBackupIndexSize(String backupId) throws IOException {
		return IndexManagerImpl.getInstance().getBackupIndexSize(backupId);
	}

	public void clearBackup(String backupId) throws IOException {
		IndexManagerImpl.getInstance().clearBackup(backupId);
	}
	
	public boolean corruptedIndexes(){
	    return IndexManagerImpl.getInstance().corruptedIndexes();
	}
	
    /**
     * Runs on a scheduler thread; rebuildingIndex and runningThread are volatile so other threads
     * can read them while execute runs.
     */
    protected class BackupServerTask extends AbstractBackupServerTask {
        
        private volatile boolean rebuildingIndex = false;
        private volatile Thread runningThread;
        /**
         * Cached after the first non-null lookup; until then each run asks the server description
         * service again.
         */
        private String repoURL = null;
        
        public BackupServerTask(IPrimaryAndBackupServersManager primaryAndBackupServersManager) {
            super(primaryAndBackupServersManager);
            TeamServiceContext.getCurrent();
        }
        
        private boolean isIndexMissing() {
            // The index counts as missing when its base path does not exist or is not a directory;
            // the name is obtained through the IFullTextService lookup.
            String indexBaseLocation= IndexConfig.getIndexLocation(null, getService(IFullTextService.class).getFullIndexName(), true);
            File indexBaseDir= new File(indexBaseLocation);
            if (!indexBaseDir.exists() || !indexBaseDir.isDirectory())
                return true;

            return false;
        }

        public boolean isRebuildingIndex() {
            return rebuildingIndex;
        }
        
        public Thread getRunningThread() {
            return runningThread;
        }

        public boolean execute(IProgressMonitor monitor) {
            TeamServiceContext oldContext = null;
            // A copy of the current context is turned into an admin impersonation context,
            // installed for this run and cleared in the finally block, which restores the previous
            // one.
            TeamServiceContext newContext = TeamServiceContext.duplicateContext();
			try {
				if (repoURL == null) {
					repoURL = getService(IServerDescriptionService.class).getPublicUriRoot();
					// Until the public URI is known, the run does nothing and reports true,
					// leaving later runs to retry.
					if (repoURL == null) {
						// need to wait until we know the server's public URI
						return true;
					}
				}
				
	            newContext.clear();
	            newContext.setUserid("ADMIN");
	            newContext.setContributorUUID(Contributor.ADMIN_UUID);
	            newContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
	            newContext.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
	            newContext.setRepositoryURL(repoURL);
	            newContext.setImpersonatingUser(true);
	            newContext.setUserid("ADMIN");
	            oldContext = TeamServiceContext.setCurrent(newContext);
                // On the first scheduled run the service registry is started and every indexing
                // participant is created; any failure there is logged and ends the run with false
                // before index work.
                if (!hasRunOnce() && isScheduledExecution()) {
                    TeamServiceRegistry.INSTANCE.start();
                    try {
                        Collection<FulltextServicePlugin.IndexingParticipantProxy> indexParticipants = FulltextServicePlugin.getDefault().getIndexingParticipants();
                        for (FulltextServicePlugin.IndexingParticipantProxy indexingParticipantProxy : indexParticipants) {
                            indexingParticipantProxy.getIndexingParticipant();
                        }
                    } catch (Exception e) {
                        Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
                        return false;
                    }
                }
                // Exposed through getRunningThread while the run is in progress; cleared in the
                // finally block.
                runningThread = Thread.currentThread();
                try {
                    // A missing index triggers a full text index rebuild; the flag is true only
                    // for its duration and is reset even if the rebuild throws.
                    if (isIndexMissing()) {
                        rebuildingIndex = true;
                        ITextIndexerService textIndexer = getService(ITextIndexerService.class);
                        textIndexer.rebuildTextIndexes(true);
                    }
                } finally {
                    rebuildingIndex = false;
                }
                // bring the index up to date
                getIndex().update(monitor);
			} catch (TeamRepositoryException e) {
		        Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
				return false;
			} finally {
				runningThread = null;
				if (newContext != null) {
					newContext.clear();
				}
                if (oldContext != null) {
                    TeamServiceContext.setCurrent(oldContext);
                }
            }
            
            return true;
        }

        /**
         * Reports true, telling the base task this work runs synchronously.
         */
        public boolean isSynchronous() {
            return true;
        }        
	}

	/**
	 * Writes one XML status element; the node id appears only when non-null, the server mode is
	 * omitted if its lookup throws, and the catch-up status appears only when a task exists.
	 */
	public synchronized void renderProgress(PrintStream out) {
	    String name = PROGRESS_NAME;
        out.append("  <").append(name).append(">\n");
        out.append("    <jazz:indexerStatus>\n");
        String nodeId = getService(IPrimaryAndBackupServersManager.class).getNodeId();
        if (nodeId != null) {
            out.append("      <jazz:nodeId>").append(nodeId).append("</jazz:nodeId>\n");
        }
        out.append("      <jazz:indexName>").append(getFullIndexName()).append("</jazz:indexName>\n");
        try {
            String mode = getService(IPrimaryAndBackupServersManager.class).isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.SYNCHRONOUS) ? "http://galbenia.net/xmlns/foundation/1.0/server_mode/backup"
                                                                                                                          : "http://galbenia.net/xmlns/foundation/1.0/server_mode/primary";
            out.append("      <jazz:serverMode rdf:resource=\"").append(mode).append("\"/>\n");
        } catch (TeamRepositoryException e) {
            getLog().error(e);
        }
        if (task != null) {
            String status = task.isRunning() ? "http://galbenia.net/xmlns/foundation/1.0/catchup_status/running"
                                           : "http://galbenia.net/xmlns/foundation/1.0/catchup_status/not_running";
            out.append("      <jazz:catchupStatus rdf:resource=\"").append(status).append("\"/>\n");
        }
        out.append("    </jazz:indexerStatus>\n");
        out.append("  </").append(name).append(">\n");
    }
	
	/**
	 * Without configurations no filter is built and results are not filtered by configuration.
	 */
	private IQueryManager.IConfigFilter getConfigFilter(final IConfigurationHandle[] configs) {
		if (configs == null)
			return null;
		
		// The filter classifies results by position, checks each group in one batch call, then
		// keeps a result if either check is true for its position.
		return new IQueryManager.IConfigFilter() {
			
			@Override
			public void filter(List<IScoredResult> unfilteredResults, List<IScoredResult> filteredResultCollector)
					throws TeamRepositoryException {
				// A null or empty input adds nothing to the collector.
				if (unfilteredResults == null || unfilteredResults.size() == 0)
					return;
				
				int resultCount = unfilteredResults.size();
				IItemHandle[] stateResources = null;
				IItemHandle[] versionableResources = null;
				
				// Results are sorted into two position-aligned arrays, items with a state id and
				// items without one; results with bad URIs, failed lookups, non-item URIs or items
				// that are not configuration-aware stay null in both, so they are never kept.
				for(int i = 0; i < resultCount; i++) {
					String uri = unfilteredResults.get(i).getResult().getURI().toString();
					try {
						Location uriLocation = Location.location(new URI(uri));
						if (!uriLocation.isItemOid())
							continue;
						IItemHandle itemHandle = uriLocation.getItemHandle();
						if (itemHandle.isConfigurationAware()) {
							if (itemHandle.hasStateId()) {
								// Each array is allocated only when first needed, so a group with
								// no members skips its batch call.
								if (stateResources == null) {
									stateResources = new IItemHandle[resultCount];
								}
								stateResources[i] = itemHandle;
							} else {
								if (versionableResources == null) {
									versionableResources = new IItemHandle[resultCount];
								}
								versionableResources[i] = itemHandle;
							}
						}
					} catch (URISyntaxException e) {
					} catch (TeamRepositoryException e) {
						// there is no access to the specific item so filter it.
					}
				}
				
				// E.g. results r0 (with state id), r1 (without) and r2 (non-item URI) give
				// stateResources [h0,null,null] and versionableResources [null,h1,null].
				boolean[] stateResults = null;
				if (stateResources != null) {
					stateResults = getService(IInternalConfigurationManagementService.class).isInConfigurations(stateResources, configs);
				}
				boolean[] versionableResults = null;
				if (versionableResources != null) {
					versionableResults = getService(IInternalConfigurationManagementService.class).isPrimordialStateInConfigurations(versionableResources, configs);
				}
				// Keeps input order; continuing the example, r0 and r1 are kept only if their
				// batch checks return true at positions 0 and 1, and r2 is always left out.
				for (int i = 0; i < resultCount; i++) {
					if (stateResults != null && stateResults[i])
						filteredResultCollector.add(unfilteredResults.get(i));
					else
						if (versionableResults != null && versionableResults[i])
							filteredResultCollector.add(unfilteredResults.get(i));
				}
			}
		};
	}

}
