package com.ibm.team.fulltext.service.internal.index;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IIndexingCounter;
import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.service.internal.analysis.PorterStemFilter;
import com.ibm.team.fulltext.service.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.service.internal.util.QueryUtils;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Manages one Lucene index per artifact type. Each index has its own cached Directory, IndexWriter
 * and IndexSearcher, keyed by the type string, which is also the index name.
 */
public class IndexManagerImpl implements IIndexManager {
	
	private static IndexManagerImpl fgSingleton = new IndexManagerImpl();

	public static final String SINGLE_INDEX_TYPE = "com.ibm.team.fulltext.service.internal.index.SingleIndexType"; //$NON-NLS-1$
	
	private boolean fOptimizingEnabled = true;
	private final Lock fSearcherLock = new ReentrantLock();

	private final Analyzer fDelegatingAnalyzer = new DelegatingAnalyzer();
	private final Map<String,Directory> fCachedDirectories = new ConcurrentHashMap<String,Directory>();
	private final Map<String,IndexWriter> fCachedIndexWriters = new ConcurrentHashMap<String,IndexWriter>();
	private final Map<String,IndexSearcher> fCachedIndexSearchers = new ConcurrentHashMap<String,IndexSearcher>();
	/**
	 * Updates written per type since the last optimize. optimize() resets the count to 0 once it
	 * passes 300.
	 */
	private final Map<String,Integer> fIndexCounters = new ConcurrentHashMap<String,Integer>();
	/**
	 * True when a type has writes or deletes not yet flushed. A searcher opened before the next
	 * flush does not see them.
	 */
	private final Map<String,Boolean> fFlushRequired = new ConcurrentHashMap<String,Boolean>();
	/**
	 * Built lazily by getIndexNames() from the directories under the index root. After that, only
	 * indexes created here are added.
	 */
	private Set<String> fCachedIndexNames;

	/**
	 * The name of the repository's index. The index of each type lies in the folder of this name.
	 */
	private volatile String fFullTextIndexName;
	/**
	 * When set, documents and queries are analyzed with it instead of the delegating analyzer.
	 */
	private volatile Analyzer fCJKAnalyzer;
	private volatile IIndexingCounter fIndexingTimeCounter;
	/**
	 * The time up to which each type is indexed. It is kept in LAST_INDEXED_TIMES_FILE in the index
	 * name's folder, so it survives a restart.
	 */
	private final Map<String, Long> fLastIndexedTimes = new ConcurrentHashMap<String, Long>();
	private static final String LAST_INDEXED_TIMES_FILE = "lastIndexedTimes.properties"; //$NON-NLS-1$
	/**
	 * Backup snapshots lie in this folder beside the index folder, one folder per backup id.
	 */
	private static final String BACKUP_FOLDER = "fulltext_backup"; //$NON-NLS-1$

	/**
	 * @return The singleton index manager instance
	 */
	public static IndexManagerImpl getInstance() {
		return fgSingleton;
	}
	
	public void index(Collection<IInformationArtifact> items,
			IContextManagerService contextManagerService) throws TeamRepositoryException {
		// Group the documents by item type, so we can use one Lucene Indexwriter per type
		Map<String, List<Document>> mapTypeToDocuments = new HashMap<String, List<Document>>();
		for(IInformationArtifact item : items) {
			URIReference reference = item.getId();
			// Every item needs an id with a type, because the type picks the index the document
			// goes into.
			Assert.isNotNull(reference, Messages.getString("IndexManagerImpl.ERROR_ID_NULL")); //$NON-NLS-1$
			Assert.isNotNull(reference.getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL")); //$NON-NLS-1$
			if (item.getContainerId() != null) {
				Assert.isNotNull(item.getContainerId().getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL")); //$NON-NLS-1$
				// A container must be of a different type than the item it contains.
				Assert.isTrue(!item.getContainerId().getType().equals(reference.getType()), Messages.getString("IndexManagerImpl.ERROR_WRONG_CONTAINER_TYPE")); //$NON-NLS-1$				
			}
			String type = reference.getType();
			List<Document> documents = mapTypeToDocuments.get(type);
			if (documents == null) {
				documents = new ArrayList<Document>();
				mapTypeToDocuments.put(type, documents);
			}
			documents.add(createDocument(item));
		}
		
		// Types are written one after another. An IOException for one type stops the loop, and the
		// types already written stay written.
		Set<Map.Entry<String, List<Document>>> entries = mapTypeToDocuments.entrySet();
		for (Map.Entry<String, List<Document>> entry : entries) {
			String type = entry.getKey();
			List<Document> documents = entry.getValue();
			try {
				long start = System.currentTimeMillis();
				forgetDeletedIndex(type);
				write(type, documents, contextManagerService);
				IIndexingCounter indexingTimeCounter = fIndexingTimeCounter;
				if (indexingTimeCounter != null) {
					indexingTimeCounter.incrementCounter(type, System.currentTimeMillis() - start);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_INDEXING_ITEMS"), getLogDetails(documents)), e); //$NON-NLS-1$					
			}
		}
	}

	/**
	 * UN_TOKENIZED fields match only as whole values, as the "_id" term lookups need. Index.NO
	 * fields are stored for display only and cannot be searched.
	 */
	private Document createDocument(IInformationArtifact item) {
		Document doc = new Document();

		// standardized metadata
		doc.add(new Field("_id", item.getId() //$NON-NLS-1$
				.getURI().toString(),
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("_artifactType", item.getId() //$NON-NLS-1$
				.getType(),
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		doc.add(new Field("_artifactName", item.getId().getName(), //$NON-NLS-1$
				Field.Store.YES, Field.Index.NO));
		// When the reference details equal the name, "_artifactDetails" is left out and "_name" is
		// stored instead, so the text is stored once.
		boolean refDetailsMatchesName = item.getId().getDetails().equals(item.getName());
		if (!refDetailsMatchesName) {
			doc.add(new Field("_artifactDetails", item.getId() //$NON-NLS-1$
					.getDetails(), Field.Store.YES, Field.Index.NO));
		}
		
		if (item.getContainerId() != null) {
			URIReference containerRef = item.getContainerId();
			doc.add(new Field("_containerId", containerRef.getURI().toString(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.UN_TOKENIZED));
			doc.add(new Field("_containerType", containerRef.getType(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.UN_TOKENIZED));
			doc.add(new Field("_containerName", containerRef.getName(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.NO));
			doc.add(new Field("_containerDetails", containerRef.getDetails(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.NO));
			// A missing context is stored as PUBLIC. Stored documents therefore always carry a
			// context for assertWritePermission to check.
			UUID containerContext = item.getContainerContext();
			// default to the PUBLIC context
			if (containerContext == null) {
				containerContext = IContext.PUBLIC;
			}
			doc.add(new Field("_containerContext", containerContext.getUuidValue(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.NO));
		}
		UUID context = item.getContext();
		// default to the PUBLIC context
		if (context == null) {
			context = IContext.PUBLIC;
		}
		doc.add(new Field("_context", context.getUuidValue(), //$NON-NLS-1$
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		if (item.getOwner() != null) {
			doc.add(new Field("_owner", item.getOwner().getUuidValue(), //$NON-NLS-1$
					Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		// write() stems the document in this language
		if (item.getLanguage() != null) {
			doc.add(new Field("_language", item.getLanguage(), Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
		}
		
		// "tokenized" fields
		if (item.getName() != null) {
			AnalyzerDebugUtils.printTokens(getAnalyzer(), new StringReader(item.getName()), "_name"); //$NON-NLS-1$
			doc.add(new Field("_name", //$NON-NLS-1$
					// if Name is equal to details, it can already be stored in the document 
					item.getName(), refDetailsMatchesName ? Field.Store.YES
							: Field.Store.NO, Field.Index.TOKENIZED,
							Field.TermVector.YES));
		}

		if (item.getContent() != null) {
			doc.add(new Field("_content", item.getContent(), Field.TermVector.YES)); //$NON-NLS-1$
		}
		
		if (item.getTags() != null) {
			AnalyzerDebugUtils.printTokens(getAnalyzer(), new StringReader(item.getTags()), "_tags"); //$NON-NLS-1$
			doc.add(new Field("_tags", item.getTags(), Field.Store.NO, Field.Index.TOKENIZED)); //$NON-NLS-1$
		}		

		if (item.getMeta() != null) {
			AnalyzerDebugUtils.printTokens(getAnalyzer(), new StringReader(item.getMeta()), "_meta"); //$NON-NLS-1$
			doc.add(new Field("_meta", item.getMeta(), Field.Store.NO, Field.Index.TOKENIZED)); //$NON-NLS-1$
		}		
		
		return doc;
	}	
	

	/**
	 * Synchronized so that flushing, reading existing documents and updating them are not
	 * interleaved with other writes or with searcher swaps.
	 */
	private synchronized void write(String type, Collection<Document> documents, IContextManagerService contextManagerService) throws IOException, TeamRepositoryException {		
		IndexWriter writer = getIndexWriter(type);
		
		// flush outstanding changes
		if (fFlushRequired.containsKey(type) && fFlushRequired.get(type).booleanValue()) {
			// Commits first so the searcher opened below sees earlier writes and deletes. Without
			// the commit, handleUpdate could miss an existing document and drop its other
			// containers.
			writer.commit();
			fFlushRequired.put(type, false);
		}
		
		// The searcher is opened once per batch. Documents written in this loop are not visible to
		// handleUpdate for later documents of the same batch.
		IndexSearcher searcher = new IndexSearcher(fCachedDirectories.get(type));
		try {
			for( Document document : documents ) {
				String itemId =document.get("_id"); //$NON-NLS-1$
				handleUpdate(document, itemId, searcher, contextManagerService);
				
				// Lucene analyzer might fail for some encodings
				String previousLanguage = PorterStemFilter.setLanguage(document.get("_language")); //$NON-NLS-1$
				try {
					// Document must be deleted and re-added
					writer.updateDocument(new Term("_id", itemId), document, getAnalyzer()); //$NON-NLS-1$
				} catch(CharConversionException e) {
					String message= NLS.bind(Messages.getString("IndexManagerImpl.SKIP_INDEX_ENCODING_PROBLEM"), itemId, new Object[] {type}); //$NON-NLS-1$
					LogFactory.getLog("com.ibm.team.fulltext.service").error(message); //$NON-NLS-1$
				} finally {
					PorterStemFilter.setLanguage(previousLanguage);
				}
				
				Integer indexCounter = fIndexCounters.get(type);
				// The count grows even when the document was skipped for an encoding problem.
				fIndexCounters.put(type, indexCounter!= null ? indexCounter + 1 : 1);
				fFlushRequired.put(type, true);
			}
		}
		finally {
			searcher.close();
		}
		optimize(type, writer);
	}
	
	/**
	 *  If the item is already contained in the index, checks write permission on it and
	 *  copies its other containers into the new document
	 */	
	private void handleUpdate(Document document, String itemId, Searcher searcher, 
								IContextManagerService contextManagerService) throws IOException, TeamRepositoryException {
		TermQuery idQuery= new TermQuery(new Term("_id", itemId)); //$NON-NLS-1$
		Hits result = searcher.search(idQuery);
		// Containers are merged and permission is checked only for exactly one hit. With no hit
		// the item is new and is added as is.
		if(result.length() == 1) {
			Document existingDoc = result.doc(0);
			
			// May be null when the new document has no container. Then no existing container is
			// equal to it, and all of them are copied.
			String containerId = document.get("_containerId"); //$NON-NLS-1$
			
			// Check permissions
			assertWritePermission(existingDoc, contextManagerService);
			
			String[] containerIds = existingDoc.getValues("_containerId"); //$NON-NLS-1$
			
			if(containerIds != null) {
				String[] containerContexts = existingDoc.getValues("_containerContext"); //$NON-NLS-1$
				String[] containerTypes = existingDoc.getValues("_containerType"); //$NON-NLS-1$
				String[] containerDetails = existingDoc.getValues("_containerDetails"); //$NON-NLS-1$
				String[] containerNames = existingDoc.getValues("_containerName"); //$NON-NLS-1$
				
				for (int j=0; j<containerIds.length;j++) {
					
					// Container has been added already, no need to copy it from the old document
					if(containerIds[j].equals(containerId)) {
						continue;	
					}
					
					String newContainerId = containerIds[j];
					// The context values are matched to container ids by position. An index beyond
					// the end of the array means that container has no stored context.
					String newContainerContext = containerContexts != null && containerContexts.length > j ? containerContexts[j] : null;
					String newContainerType = containerTypes[j];
					String newContainerDetails = containerDetails[j];
					String newContainerNames = containerNames[j];
					
					document.add(new Field("_containerId", newContainerId, //$NON-NLS-1$
							Field.Store.YES, Field.Index.UN_TOKENIZED));
					if (newContainerContext!=null) {
						document.add(new Field("_containerContext", newContainerContext, //$NON-NLS-1$
								Field.Store.YES, Field.Index.NO));	
					}
					document.add(new Field("_containerType", newContainerType, //$NON-NLS-1$
							Field.Store.YES, Field.Index.UN_TOKENIZED));
					document.add(new Field("_containerName", newContainerNames, //$NON-NLS-1$
							Field.Store.YES, Field.Index.NO));
					document.add(new Field("_containerDetails", newContainerDetails, //$NON-NLS-1$
							Field.Store.YES, Field.Index.NO));
				}
			}	
		}
	}
	
	/**
	 * An IOException from one writer is logged, and the remaining writers are still closed.
	 */
	public synchronized void closeAllWriters() {
		Collection<IndexWriter> indexWriters = fCachedIndexWriters.values();
		for (IndexWriter indexWriter : indexWriters) {
			try {
				indexWriter.close();
			} catch (IOException e) {
				LogFactory.getLog("com.ibm.team.fulltext.service").error(Messages.getString("IndexManagerImpl.ERROR_CLOSING_WRITER"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}	
	
	public void delete(URIReference item, URIReference container, IContextManagerService contextManagerService) throws TeamRepositoryException {	
		try {
			String id = item.getURI().toString();
			String type = item.getType();
			
			TermQuery idQuery= new TermQuery(new Term("_id", id)); //$NON-NLS-1$
			
			ISynchronizedIndexAccess indexAccess = getIndexAccess();
			// Searches only the index of the item's type. A percentage of 0 disables the score
			// cut-off.
			List<QueryUtils.Pair<Document, Float>> search = indexAccess.search(new String[]{type}, idQuery, null, 0);
			
			if(search.size() == 1) {
				Document doc = search.get(0).getFirst();
				
				// May throw an exception for lack of permissions
				assertWritePermission(doc, contextManagerService);
				
				String[] metaFieldsContainerIds = doc.getValues("_containerId"); //$NON-NLS-1$
				
				// Artifact still belongs to further containers, keep it in the index
				if((container != null) && (metaFieldsContainerIds != null) && (metaFieldsContainerIds.length > 1)){
				}
				else {
					// The whole document is removed when no container is given or the document has
					// at most one container.
					internalDelete(id, type);
				}
			}
			else {
				// With no match, or several, the delete by "_id" runs without a permission check.
				internalDelete(id, type);
			}			
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_DELETING_ARTIFACT"), getLogDetails(item)), e); //$NON-NLS-1$
		}
	}	

	private void assertWritePermission(Document document,
			IContextManagerService contextManagerService) throws TeamRepositoryException {		
		// When read permissions are off, every write is allowed.
		if (!contextManagerService.isReadPermissionEnabled()) {
			return;
		}
		
		String documentContextValue = document.get("_context"); //$NON-NLS-1$
		// Document.get returns the first stored value, so only the first container's context is
		// checked.
		String containerContextValue = document.get("_containerContext"); //$NON-NLS-1$
		// no context information stored, so we just grant permissions
		if (documentContextValue == null && containerContextValue == null) {
			return;
		}
		assertUserInContext(documentContextValue, contextManagerService);
		assertUserInContext(containerContextValue, contextManagerService);
	}

	private void assertUserInContext(String contextValue,
			IContextManagerService contextManagerService) throws TeamRepositoryException {
		if (contextValue == null) {
			return;
		}
		UUID context;
		try {
			// A context value that does not parse as a UUID denies access.
			context = UUID.valueOf(contextValue);
		} catch (IllegalArgumentException e) {
			throw new PermissionDeniedException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
		}
		if (!contextManagerService.isUserInContext(context)) {
			throw new PermissionDeniedException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
		}
	}

	/**
	 * Setting the flag makes the next searcher request flush and reopen, so the deleted document
	 * stops showing up.
	 */
	private synchronized void internalDelete(String id, String type) throws IOException {
		getIndexWriter(type).deleteDocuments(new Term("_id", id)); //$NON-NLS-1$
		fFlushRequired.put(type, true);
	}
	
	public void enableIndexOptimization() {
		fOptimizingEnabled= true;
	}

	public void disableIndexOptimization() {
		fOptimizingEnabled= false;
	}
	
	/**
	 * Optimizes every known index that has received enough updates
	 */
	public synchronized void optimizeIndex() throws TeamRepositoryException {
		try {
			Set<String> indexNames = getIndexNames();
			for (String indexName : indexNames) {
				IndexWriter indexWriter = getIndexWriter(indexName);
				optimize(indexName, indexWriter);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(Messages.getString("IndexManagerImpl.ERROR_INDEX_OPTIMIZE"), e); //$NON-NLS-1$
		}
	}
	private void optimize(String type, IndexWriter writer) throws IOException {
		if (fOptimizingEnabled) {
			// Example: on the update that raises the count to 301, the index is optimized and the
			// count goes back to 0.
			if (fIndexCounters.containsKey(type) && fIndexCounters.get(type).intValue() > 300) {
				fIndexCounters.put(type, 0);
				writer.optimize();	
				fFlushRequired.put(type, true);
			}
		} 
	}

	/**
	 * On first use this creates the index directory, and the index itself if it is absent.
	 */
	private IndexWriter getIndexWriter(String type) throws IOException {
		IndexWriter indexWriter = fCachedIndexWriters.get(type);
		if (indexWriter == null) {
			createIndexDirectoryAndWriterIfRequired(type);
			indexWriter = fCachedIndexWriters.get(type);						
		}
		return indexWriter;	
	}
	
	/**
	 * Closes and forgets the cached writer, searcher and directory of a type whose index folder no
	 * longer exists (the client test service, the re-indexer and the migration delete index
	 * folders), so that the type opens anew, as an empty index, on its next write or search. Only
	 * when the folder is missing does it take fSearcherLock and then the monitor, in the order the
	 * searches use, so that writes do not wait for searches otherwise.
	 */
	private void forgetDeletedIndex(String type) {
		File location = new File(IndexConfig.getIndexLocation(type, fFullTextIndexName, true));
		if (location.exists()) {
			return;
		}
		fSearcherLock.lock();
		try {
			synchronized (this) {
				Directory directory = fCachedDirectories.get(type);
				// checked again: another thread may have opened the type anew in the meantime
				if (directory == null || location.exists()) {
					return;
				}
				try {
					IndexSearcher searcher = fCachedIndexSearchers.remove(type);
					if (searcher != null) {
						searcher.close();
					}
					// The changes not yet committed belong to the deleted index: they are dropped,
					// and the writer leaves an empty index in a folder made anew.
					location.mkdirs();
					IndexWriter writer = fCachedIndexWriters.remove(type);
					writer.deleteAll();
					writer.close();
					directory.close();
				} catch (IOException e) {
					LogFactory.getLog("com.ibm.team.fulltext.service").error(e.getMessage(), e); //$NON-NLS-1$
				} finally {
					fCachedDirectories.remove(type);
					fIndexCounters.remove(type);
					fFlushRequired.remove(type);
				}
			}
		} finally {
			fSearcherLock.unlock();
		}
	}

	/**
	 * Each method holds fSearcherLock while it uses a searcher, so internalGetIndexSearcher cannot
	 * close and replace that searcher in the meantime.
	 */
	public ISynchronizedIndexAccess getIndexAccess() {
		return new ISynchronizedIndexAccess() {
			
			public int numDocs(String[] types) throws IOException {
				fSearcherLock.lock();
				try {
					int result = 0;
					Searcher searcher = internalGetIndexSearcher(types);
					if (searcher instanceof IndexSearcher) {
						result = ((IndexSearcher) searcher).getIndexReader().numDocs();
					} else if (searcher instanceof MultiSearcher) {
						Searchable[] searchables = ((MultiSearcher) searcher).getSearchables();
						for (Searchable searchable : searchables) {
							// The searchables all come from internalGetIndexSearcher(String), so
							// each one is an IndexSearcher.
							result += ((IndexSearcher) searchable).getIndexReader().numDocs();
						}						
					}
					return result;
				} finally {
					fSearcherLock.unlock();
				}
			}

			public int docFreq(String[] searchScope, Term term)
					throws IOException {
				fSearcherLock.lock();
				try {
					Searcher searcher = internalGetIndexSearcher(searchScope);
					return searcher.docFreq(term);						
				} finally {
					fSearcherLock.unlock();
				}			
			}
			
			public boolean isOptimized(String type) throws IOException {
				fSearcherLock.lock();
				try {
					IndexSearcher searcher = internalGetIndexSearcher(type);			
					return searcher.getIndexReader().isOptimized();
				} finally {
					fSearcherLock.unlock();
				}
			}	
			
			public TermDocs termDocs(String type, Term term) throws IOException {
				fSearcherLock.lock();
				try {
					IndexSearcher searcher = internalGetIndexSearcher(type);
					// The cursor is read after the lock is released: its reader stays open, even
					// when a write renews the searcher meanwhile, until the caller closes it.
					final IndexReader reader = searcher.getIndexReader();
					reader.incRef();
					return new FilterIndexReader.FilterTermDocs(reader.termDocs(term)) {
						public void close() throws IOException {
							super.close();
							reader.decRef();
						}
					};
				} finally {
					fSearcherLock.unlock();
				}
			}
			
			public TermFreqVector getTermFreqVector(int id, String type, String field) throws IOException {
				fSearcherLock.lock();
				try {
					IndexSearcher searcher = internalGetIndexSearcher(type);
					return searcher.getIndexReader().getTermFreqVector(id, field);
				} finally {
					fSearcherLock.unlock();
				}
			}
			
			/**
			 * @param types may be null or empty (search all types)
			 * @return The results for the given types, cut off below topValuePercentage of the top score if that is positive
			 */
			public List<QueryUtils.Pair<Document, Float>> search(String[] types, Query q, QueryFilter filter, float topValuePercentage) throws IOException {
				fSearcherLock.lock();
				try {
					List<QueryUtils.Pair<Document, Float>> list= new ArrayList<QueryUtils.Pair<Document, Float>>();
					Searcher searcher = internalGetIndexSearcher(types);
					// multisearcher must have elements
					if(searcher instanceof MultiSearcher && ((MultiSearcher)searcher).getSearchables().length == 0){
						return list;
					}
					Hits hits = searcher.search(q, filter);
					
					float topValue = 0;
					float cutOffValue= 0;
					if (hits.length() > 0) {
						topValue = hits.score(0);
						// Example: a top score of 2.0 with topValuePercentage 0.5 gives a cut-off
						// of 1.0. Hits are in descending score order, so the first hit below 1.0
						// ends the loop.
						cutOffValue= (topValuePercentage > 0 ? topValue * topValuePercentage : 0);
					}
					for (int i = 0; i < hits.length(); i++) {
						if (hits.score(i) < cutOffValue) {
							break;
						}
						Document document = hits.doc(i);
						float score = hits.score(i);
						list.add(QueryUtils.Pair.create(document, Float.valueOf(score)));
					}
					return list;
				} finally {
					fSearcherLock.unlock();
				}
			}
		};
	}
	
	private Searcher internalGetIndexSearcher(String[] types) throws IOException {
		// multiple types? -> multi searcher
		// single type? -> regular searcher
		// null or no type? -> multi searcher over all known indexes
		
		Searcher searcher = null;
		
		// Null or empty types search every known index. Any index that does not exist yet is
		// opened or created.
		if (types == null || types.length == 0) {
			Set<String> indexNames = getIndexNames();
			
			List<Searchable> searchables= new ArrayList<Searchable>(indexNames.size());
			// A copy: a write that holds only the monitor may add a name meanwhile.
			for (String indexName : indexNames.toArray(new String[0])) {
				searchables.add(internalGetIndexSearcher(indexName));
			}
			searcher = new MultiSearcher(searchables.toArray(new Searchable[searchables.size()]));
		}
		else if (types.length > 1) {
			List<Searchable> searchables= new ArrayList<Searchable>(types.length);
			for (String type : types) {
				searchables.add(internalGetIndexSearcher(type));
			}
			searcher = new MultiSearcher(searchables.toArray(new Searchable[searchables.size()]));
		}
		else if (types.length == 1) {
			searcher = internalGetIndexSearcher(types[0]);
		}
		return searcher;
	}

	private synchronized IndexSearcher internalGetIndexSearcher(String type) throws IOException {
		Assert.isNotNull(type, Messages.getString("IndexManagerImpl.ERROR_TYPE_NULL")); //$NON-NLS-1$
		forgetDeletedIndex(type);
		IndexSearcher searcher = null;
		boolean newSearcherRequired = false;
		// The flag is only set after getIndexWriter(type), so a cached writer exists here. The
		// commit makes the pending changes visible, and a new searcher is then required.
		if (fFlushRequired.containsKey(type) && fFlushRequired.get(type).booleanValue()) {
			fCachedIndexWriters.get(type).commit();
			fFlushRequired.put(type, false);
			newSearcherRequired = true;
		}
		
		if (!fCachedIndexSearchers.containsKey(type)) {
			createIndexDirectoryAndWriterIfRequired(type);
			searcher = new IndexSearcher(fCachedDirectories.get(type));
			fCachedIndexSearchers.put(type, searcher);
		} else {							
			if (newSearcherRequired) {
				// The old searcher is closed before it is replaced. Callers hold fSearcherLock, so
				// no query is still using it.
				fCachedIndexSearchers.get(type).close();
				searcher = new IndexSearcher(fCachedDirectories.get(type));
				fCachedIndexSearchers.put(type, searcher);
			} else {
				searcher = fCachedIndexSearchers.get(type);
			}
		}							
		return searcher;	
	}
	
	
	public Analyzer getAnalyzer() {
		Analyzer cjkAnalyzer = fCJKAnalyzer;
		return cjkAnalyzer != null ? cjkAnalyzer : fDelegatingAnalyzer;
	}
	
	private void createIndexDirectoryAndWriterIfRequired(String indexName) throws IOException {
		// Runs only once per index name. A failed attempt caches nothing, so the next call tries
		// again.
		if (!fCachedDirectories.containsKey(indexName)) {
			String indexLocation = IndexConfig.getIndexLocation(indexName, fFullTextIndexName, true);
			LockFactory indexLockFactory= new NativeFSLockFactory(indexLocation);
			Directory indexDirectory = FSDirectory.getDirectory(indexLocation, indexLockFactory);
			IndexWriter indexWriter = null;
			try {
				// Create mode is used only when no index exists in the directory, so an existing
				// index is kept.
				indexWriter = new IndexWriter(indexDirectory, fDelegatingAnalyzer, !IndexReader.indexExists(indexDirectory));
				// Terms past the first 100000 in one field are not indexed.
				indexWriter.setMaxFieldLength(IndexConfig.MAX_TOKENS_PER_FIELD);
			} catch(IOException e) {
				indexDirectory.close();
				throw e;
			}
			fCachedDirectories.put(indexName, indexDirectory);
			fCachedIndexWriters.put(indexName, indexWriter);
			
			// Calling getIndexNames() first makes sure the set is initialized before the add.
			if(!getIndexNames().contains(indexName)) {
				fCachedIndexNames.add(indexName);
			}
		}
	}
	
	/**
	 * Initializes index names if necessary
	 * @return all index names known by the system
	 */
	private synchronized Set<String> getIndexNames() { 		
		if(fCachedIndexNames != null) {
			return fCachedIndexNames;
		}
		fCachedIndexNames = Collections.synchronizedSet(new HashSet<String>());
		
		// Each subdirectory of the index root counts as one index. If the root is missing,
		// listFiles returns null and the set stays empty.
		File rootDir = new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true));
		File[] listFiles = rootDir.listFiles();
		if(listFiles != null){
			for (File file : listFiles) {
				if(file.isDirectory()) {
					fCachedIndexNames.add(file.getName());
				}
			}			
		}
		return fCachedIndexNames;
	}

	/**
	 * Sets the name of the repository's index: the indexes of the types then lie in the folder of
	 * that name.
	 */
	public void setFullTextIndexName(String fullTextIndexName) {
		fFullTextIndexName = fullTextIndexName;
	}

	public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
		fCJKAnalyzer = cjkAnalyzer;
	}

	public void setIndexingTimeCounter(IIndexingCounter indexingTimeCounter) {
		fIndexingTimeCounter = indexingTimeCounter;
	}

	/**
	 * @param indexingLanguage gives the language when neither the artifact nor the search names one
	 */
	public void setIndexingLanguage(IIndexingLanguage indexingLanguage) {
		PorterStemFilter.setIndexingLanguage(indexingLanguage);
	}

	/**
	 * @param stemmer ON stems with the stemmer of the language, OFF with the English Porter stemmer
	 */
	public void setUseLanguageStemmer(WordSpliter.Stemmer stemmer) {
		PorterStemFilter.setUseLanguageStemmer(stemmer == WordSpliter.Stemmer.ON);
	}

	/**
	 * Loads the stored last indexed times.
	 */
	public synchronized void startup() throws FulltextException {
		fLastIndexedTimes.clear();
		File file = getLastIndexedTimesFile();
		if (file.exists()) {
			Properties times = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				times.load(in);
			} catch (IOException e) {
				throw new FulltextException(e.getMessage(), e);
			}
			for (String type : times.stringPropertyNames()) {
				fLastIndexedTimes.put(type, Long.valueOf(times.getProperty(type)));
			}
		}
	}

	/**
	 * Commits and closes every writer and searcher and forgets them, so that a later startup
	 * begins anew. Takes fSearcherLock before the monitor, as the searches do.
	 */
	public void shutdown() throws FulltextException {
		fSearcherLock.lock();
		try {
			synchronized (this) {
				closeAllWriters();
				IOException failure = null;
				for (IndexSearcher searcher : fCachedIndexSearchers.values()) {
					try {
						searcher.close();
					} catch (IOException e) {
						failure = e;
					}
				}
				for (Directory directory : fCachedDirectories.values()) {
					try {
						directory.close();
					} catch (IOException e) {
						failure = e;
					}
				}
				fCachedIndexSearchers.clear();
				fCachedIndexWriters.clear();
				fCachedDirectories.clear();
				fIndexCounters.clear();
				fFlushRequired.clear();
				fCachedIndexNames = null;
				if (failure != null) {
					throw new FulltextException(failure.getMessage(), failure);
				}
			}
		} finally {
			fSearcherLock.unlock();
		}
	}

	/**
	 * Indexes the artifacts and, when the map is given, records in it the modification time of
	 * each artifact's type.
	 * 
	 * @param mapTypeToModified receives the types' modification times, or <code>null</code>
	 * @throws NoPermissionException if the user may not change an artifact already indexed
	 */
	public void index(Collection<IInformationArtifact> items, boolean ignored, IContextManagerService contextManagerService,
			Map<String, Long> mapTypeToModified, IProgressMonitor monitor) throws FulltextException {
		try {
			index(items, contextManagerService);
		} catch (PermissionDeniedException e) {
			throw new NoPermissionException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		}
		if (mapTypeToModified != null) {
			for (IInformationArtifact item : items) {
				putModified(mapTypeToModified, item, item.getId().getType());
			}
		}
	}

	/**
	 * @throws NoPermissionException if the user may not change the artifact
	 */
	public void delete(URIReference item, URIReference container, IContextManagerService contextManagerService, IProgressMonitor monitor)
			throws FulltextException {
		try {
			delete(item, container, contextManagerService);
		} catch (PermissionDeniedException e) {
			throw new NoPermissionException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		}
	}

	/**
	 * Removes the documents with the given id from every index.
	 */
	public void delete(String resourceUrl, IProgressMonitor monitor) throws FulltextException {
		try {
			for (String indexName : getIndexNames().toArray(new String[0])) {
				internalDelete(resourceUrl, indexName);
			}
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_DELETING_ARTIFACT"), resourceUrl), e); //$NON-NLS-1$
		}
	}

	/**
	 * Raises the type's entry to the artifact's modification time. A deletion (a null artifact)
	 * or an artifact that does not know its modification time counts as now.
	 */
	public void putModified(Map<String, Long> mapTypeToModified, IInformationArtifact artifact, String type) {
		long modified = artifact instanceof IModified ? ((IModified) artifact).modified() : System.currentTimeMillis();
		Long current = mapTypeToModified.get(type);
		if (current == null || current.longValue() < modified) {
			mapTypeToModified.put(type, Long.valueOf(modified));
		}
	}

	public void storeLastIndexedTime(Map<String, Long> mapTypeToModified) {
		fLastIndexedTimes.putAll(mapTypeToModified);
		saveLastIndexedTimes();
	}

	public void storeLastIndexedTime(String type, long time) {
		fLastIndexedTimes.put(type, Long.valueOf(time));
		saveLastIndexedTimes();
	}

	/**
	 * @return the time up to which the type is indexed, or -1 if none is stored
	 */
	public long getLastIndexedTimestamp(String type) {
		Long time = fLastIndexedTimes.get(type);
		return time != null ? time.longValue() : -1;
	}

	private synchronized void saveLastIndexedTimes() {
		Properties times = new Properties();
		for (Map.Entry<String, Long> entry : fLastIndexedTimes.entrySet()) {
			times.setProperty(entry.getKey(), entry.getValue().toString());
		}
		File file = getLastIndexedTimesFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			times.store(out, null);
		} catch (IOException e) {
			LogFactory.getLog("com.ibm.team.fulltext.service").error(e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private File getLastIndexedTimesFile() {
		return new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true), LAST_INDEXED_TIMES_FILE);
	}

	/**
	 * Commits every writer. The searchers reopen on their next use.
	 */
	public synchronized void flushAllWriters(IProgressMonitor monitor) throws FulltextException {
		try {
			commitAllWriters();
		} catch (IOException e) {
			throw new FulltextException(e.getMessage(), e);
		}
	}

	private synchronized void commitAllWriters() throws IOException {
		for (IndexWriter indexWriter : fCachedIndexWriters.values()) {
			indexWriter.commit();
		}
	}

	/**
	 * Commits the indexes, copies them and the last indexed times into the backup's snapshot folder
	 * and writes the snapshot into the zip, one entry per index file named "type/file", and the
	 * times file under its own name.
	 * 
	 * @param backupIndexProgressMap receives per type the bytes written so far
	 */
	public void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException {
		File snapshot = getBackupFolder(backupId);
		synchronized (this) {
			deleteFiles(snapshot);
			commitAllWriters();
			File times = getLastIndexedTimesFile();
			if (times.exists()) {
				snapshot.mkdirs();
				Files.copy(times.toPath(), new File(snapshot, LAST_INDEXED_TIMES_FILE).toPath());
			}
			File[] indexDirectories = new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true)).listFiles();
			if (indexDirectories != null) {
				for (File indexDirectory : indexDirectories) {
					if (indexDirectory.isDirectory()) {
						copyFiles(indexDirectory, new File(snapshot, indexDirectory.getName()));
					}
				}
			}
		}
		File[] types = snapshot.listFiles();
		if (types == null) {
			return;
		}
		for (File type : types) {
			if (type.isFile()) {
				zipOut.putNextEntry(new ZipEntry(type.getName()));
				Files.copy(type.toPath(), zipOut);
				zipOut.closeEntry();
				continue;
			}
			long written = 0;
			for (File file : type.listFiles()) {
				zipOut.putNextEntry(new ZipEntry(type.getName() + "/" + file.getName())); //$NON-NLS-1$
				written += Files.copy(file.toPath(), zipOut);
				zipOut.closeEntry();
				if (backupIndexProgressMap != null) {
					backupIndexProgressMap.put(type.getName(), Long.valueOf(written));
				}
			}
		}
	}

	/**
	 * @return the bytes of the backup's snapshot
	 */
	public long getBackupIndexSize(String backupId) throws IOException {
		return sizeOf(getBackupFolder(backupId));
	}

	/**
	 * Deletes the backup's snapshot.
	 */
	public void clearBackup(String backupId) throws IOException {
		deleteFiles(getBackupFolder(backupId));
	}

	/**
	 * @return the bytes under the index name's folder
	 */
	public long getDiskSpace() {
		return sizeOf(new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true)));
	}

	/**
	 * @return true if an index in the index name's folder cannot be opened or is broken
	 */
	public synchronized boolean corruptedIndexes() {
		File[] indexDirectories = new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true)).listFiles();
		if (indexDirectories == null) {
			return false;
		}
		for (File indexDirectory : indexDirectories) {
			if (!indexDirectory.isDirectory()) {
				continue;
			}
			try {
				Directory directory = FSDirectory.open(indexDirectory);
				try {
					if (!IndexReader.indexExists(directory) || !new CheckIndex(directory).checkIndex().clean) {
						return true;
					}
				} finally {
					directory.close();
				}
			} catch (IOException e) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the Lucene indexes that lie directly in the index location, where earlier versions put
	 * them, into the index name's folder.
	 */
	public synchronized void renameLegacyIndicesIfExists() {
		File[] directories = new File(IndexConfig.getIndexLocation(null)).listFiles();
		if (directories == null) {
			return;
		}
		File indexNameFolder = new File(IndexConfig.getIndexLocation(null, fFullTextIndexName, true));
		for (File directory : directories) {
			try {
				if (directory.isDirectory() && isLuceneIndex(directory)) {
					File target = new File(indexNameFolder, directory.getName());
					if (!target.exists()) {
						indexNameFolder.mkdirs();
						Files.move(directory.toPath(), target.toPath());
					}
				}
			} catch (IOException e) {
				LogFactory.getLog("com.ibm.team.fulltext.service").error(e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	private static boolean isLuceneIndex(File directory) throws IOException {
		Directory luceneDirectory = FSDirectory.open(directory);
		try {
			return IndexReader.indexExists(luceneDirectory);
		} finally {
			luceneDirectory.close();
		}
	}

	private File getBackupFolder(String backupId) {
		Path indexLocation = new Path(IndexConfig.getIndexLocation(null));
		return indexLocation.removeTrailingSeparator().removeLastSegments(1).append(BACKUP_FOLDER).append(backupId).toFile();
	}

	private static void copyFiles(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static long sizeOf(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : files) {
			size += sizeOf(child);
		}
		return size;
	}

	private static void deleteFiles(File file) throws IOException {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFiles(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Builds the detail text for error messages from a reference, a document, or a list of
	 * documents. Any other input gives "Unknown Cause".
	 */
	private String getLogDetails(Object cause) {		
		if (cause instanceof URIReference) {
			URIReference reference =(URIReference) cause;
			return new StringBuilder("URI: ").append(reference.getURI()) //$NON-NLS-1$
				.append(", Type: ").append(reference.getType()) //$NON-NLS-1$
				.append(", Name: ").append(reference.getName()).toString(); //$NON-NLS-1$
		}
		
		if (cause instanceof Document) {
			Document document = (Document) cause;
			return new StringBuilder("URI: ").append(document.get("_id")) //$NON-NLS-1$ //$NON-NLS-2$
				.append(", Type: ").append(document.get("_artifactType")) //$NON-NLS-1$ //$NON-NLS-2$
				.append(", Name: ").append(document.get("_artifactName")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}			
		
		if (cause instanceof List) {
			List list = (List) cause;
			StringBuilder builder = new StringBuilder();
			for (Object object : list) {
				if (object instanceof Document) {
					builder.append("[").append(getLogDetails(object)).append("] "); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return builder.toString();
		}				
		return "Unknown Cause"; //$NON-NLS-1$
	}
}
