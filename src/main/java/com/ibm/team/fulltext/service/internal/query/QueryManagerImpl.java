package com.ibm.team.fulltext.service.internal.query;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.result.ResultFactory;
import com.ibm.team.fulltext.common.internal.result.ScoredResultDTO;
import com.ibm.team.fulltext.common.internal.result.URIReferenceDTO;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.service.IQueryProvider;
import com.ibm.team.fulltext.service.ITokenGroup;
import com.ibm.team.fulltext.service.internal.TokenGroup;
import com.ibm.team.fulltext.service.internal.analysis.PorterStemFilter;
import com.ibm.team.fulltext.service.internal.analysis.QuoteAnalyzer;
import com.ibm.team.fulltext.service.internal.index.ISynchronizedIndexAccess;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.service.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.service.internal.util.QueryUtils;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class QueryManagerImpl implements IQueryManager, ExtensionRegistryReaderListener<Object> {
	/**
	 * Applied through the static BooleanQuery.setMaxClauseCount in the constructor, so it raises
	 * the per-query clause limit for every Lucene BooleanQuery in the process, not only for the
	 * queries built here.
	 */
	private static final int MAX_CLAUSE_COUNT = 10000;
	/** Factor mapping float scores to long values; also the upper bound of an accumulated score */
	public static final long SCORE_TO_LONG_MULTIPLIER = 100000L; 
	/**
	 * Each contribution to this extension point names a provider class in its class attribute and
	 * lists tokenType children whose id attributes are the token types that provider handles.
	 */
	private static final String QUERY_PROVIDER_EXTENSION_POINT = "queryProvider"; //$NON-NLS-1$
	private static final String QUERY_PROVIDER_CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
	private static final String TOKEN_TYPE = "tokenType"; //$NON-NLS-1$
	private static final String TOKEN_TYPE_ID = "id"; //$NON-NLS-1$
	
	/**
	 * Created eagerly, so constructing the class also starts the extension reader with this
	 * instance as its listener.
	 */
	private static QueryManagerImpl fgSingleton = new QueryManagerImpl();

	/**
	 * Passed as the minimum score argument of the index access search by every duplicate and
	 * related search; it is public and not final, so changing it affects all later searches.
	 */
	public static float MIN_SCORE_FACTOR_DUPLICATE = 0.3f;
	/**
	 * Used by find and findByContainerReferences as the score ratio, so the score of a result's
	 * first hit is kept unscaled.
	 */
	private static final float DEFAULT_SCORE_FACTOR = 1f;
	
	/**
	 * Used for every token type that has no registered extension.
	 */
	private final IQueryProvider fDefaultQueryProvider = new DefaultQueryProvider();
	/**
	 * Maps a token type id to the configuration element that contributed it; several token type
	 * ids can point at the same element.
	 */
	private final Map<String, IConfigurationElement> fQueryProviders = new ConcurrentHashMap<String, IConfigurationElement>();
	/**
	 * Provider instances already created from fQueryProviders, keyed by token type id; entries are
	 * removed together with their registration.
	 */
	private final Map<String, IQueryProvider> fResolvedQueryProvidersCache = new ConcurrentHashMap<String, IQueryProvider>();
	
	public static IQueryManager getInstance() {
		return fgSingleton;
	}
	
	/**
	 * The clause limit is set before anything can build a query, and the listener is added before
	 * start so it is in place when the reader begins reporting extensions.
	 */
	private QueryManagerImpl() {
		BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);
		
		ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>("com.ibm.team.fulltext.service", QUERY_PROVIDER_EXTENSION_POINT) { //$NON-NLS-1$
		};
		extensionReader.addListener(this);
		extensionReader.start();
	}

	/**
	 * Registers the element under every tokenType child id; a later extension with the same id
	 * replaces the mapping, but an instance already in the cache for that id stays in use until
	 * the id is removed.
	 */
	public void handleExtensionAdded(IConfigurationElement element, Object descriptor) throws Exception {
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.put(tokenTypeId, element);
		}
	}

	/**
	 * Dropping both the registration and the cached instance makes later searches fall back to the
	 * default provider for each listed token type.
	 */
	public void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.remove(tokenTypeId);
			fResolvedQueryProvidersCache.remove(tokenTypeId);
		}
	}

	/**
	 * Bundle start and stop need no handling here, because the per-extension callbacks keep both
	 * maps up to date.
	 */
	public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
	}

	public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptor) throws Exception {
	}
	
	/**
	 * Every content clause is added as MUST, then the optional type constraint, and the query runs
	 * with no extra filter, a minimum score factor of 0 and unscaled scores. Text wrapped in
	 * double quotes with length over 1 becomes an exact phrase search; for example a lone quote
	 * character has length 1 and takes the token path.
	 */
	public List<IScoredResult> find(Collection<UUID> context, String text, String[] searchScope, String constrainType, ISynchronizedIndexAccess indexAccess, Analyzer analyzer)
		throws TeamRepositoryException {
		try {
			BooleanQuery bQuery = new BooleanQuery();
			// Trimming comes before the quote check so surrounding whitespace does not hide the
			// quotes; a null text fails here with a NullPointerException.
			text = text.trim();
			if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
				// A tie breaker of 0 makes a document score only by its best-matching field;
				// matches in the other fields add nothing.
				DisjunctionMaxQuery spanQuery = new DisjunctionMaxQuery(0.0f);
				QuoteAnalyzer quoteAnalyzer = new QuoteAnalyzer();
				String[] fields = new String[] { "_name", "_content", "_meta", "_tags" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				for (String field : fields) {
					List<SpanQuery> spans = new ArrayList<SpanQuery>();
					// Each field is tokenized separately because the analyzer receives the field
					// name along with the text.
					TokenStream tokenStream = quoteAnalyzer.tokenStream(field, new StringReader(text));
					Token token = null;
					while ((token = tokenStream.next()) != null) {
						spans.add(new SpanTermQuery(new Term(field, token.termText())));
					}
					// A field that yields no tokens adds no disjunct; the disjunction is added as
					// MUST even when no field yielded any.
					if (!spans.isEmpty()) {
						// Slop 0 with in-order matching requires the terms to be adjacent and in
						// the given order: a phrase of two terms matches them side by side, not
						// reversed and not with a word between them.
						SpanNearQuery spanNearQuery = new SpanNearQuery(spans.toArray(new SpanQuery[spans.size()]), 0, true);
						spanQuery.add(spanNearQuery);
						// The _name phrase gets NAME_BOOST, so a name match weighs twice as much
						// before the per-field maximum is taken; setting the boost after add still
						// applies because the same query object is held.
						if (field == "_name") { //$NON-NLS-1$
							// boost _name field
							spanNearQuery.setBoost(NAME_BOOST);
						}
					}
				}
				bQuery.add(spanQuery, BooleanClause.Occur.MUST);
			} else {
				ITokenGroup tokenGroup = TokenGroup.createTokenGroup(analyzer, "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware", new StringReader(text)); //$NON-NLS-1$
				for (String tokenType : tokenGroup.getTokenTypes()) {
					// Registered providers are instantiated on first use with
					// createExecutableExtension and cached by token type; a CoreException from
					// that creation reaches the catch below.
					IQueryProvider queryProvider = fDefaultQueryProvider;
					if (fQueryProviders.containsKey(tokenType)) {
						if (fResolvedQueryProvidersCache.containsKey(tokenType)) {
							queryProvider = fResolvedQueryProvidersCache.get(tokenType);
						} else {
							IConfigurationElement queryProviderConfig = fQueryProviders.get(tokenType);
							queryProvider = (IQueryProvider)queryProviderConfig.createExecutableExtension(QUERY_PROVIDER_CLASS_ATTRIBUTE);
							fResolvedQueryProvidersCache.put(tokenType, queryProvider);
						}
					}
					// A provider may return null to add nothing for its token type; every non-null
					// query is required, so a document must match each contributing token type.
					Query tokenQuery = queryProvider.createQuery(tokenType, analyzer, tokenGroup);
					if (tokenQuery != null) {
						QueryUtils.conditionalAdd(bQuery, tokenQuery, BooleanClause.Occur.MUST);	
					}
				}
			}
			
			// Added last so the type constraint joins the content clauses as a further required
			// clause.
			addConstrainType(bQuery, constrainType);

			// Passing constrainType on lets execute replace a hit by its container of that type.
			return execute(context, bQuery, null, searchScope, indexAccess, constrainType, 0.0f, DEFAULT_SCORE_FACTOR);
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, text, searchScope, constrainType)), e); //$NON-NLS-1$
    	} catch (CoreException e) {
    		// Provider creation failures are wrapped the same way as index failures, with text,
    		// scope and constraint in the message.
    		throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, text, searchScope, constrainType)), e); //$NON-NLS-1$
    	}
	}
	
	/**
	 * A document passes if either its own artifact type or its container type equals
	 * constrainType, and a null constrainType adds nothing. The zero boost keeps the clause from
	 * adding score. A document whose container type matches is later replaced in execute by that
	 * container.
	 */
	private void addConstrainType(BooleanQuery bQuery, String constrainType) {
		if (constrainType != null) {
			BooleanQuery constrainTypeQuery = new BooleanQuery();
			constrainTypeQuery.setBoost(0.0f);
			TermQuery artifactTypeQuery = new TermQuery(new Term("_artifactType", constrainType)); //$NON-NLS-1$
			QueryUtils.conditionalAdd(constrainTypeQuery, artifactTypeQuery, BooleanClause.Occur.SHOULD);
			TermQuery containerTypeQuery = new TermQuery(new Term("_containerType", constrainType)); //$NON-NLS-1$
			QueryUtils.conditionalAdd(constrainTypeQuery, containerTypeQuery, BooleanClause.Occur.SHOULD);
			QueryUtils.conditionalAdd(bQuery, constrainTypeQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Requires a match on any one of the contexts (SHOULD clauses) and combines this with the
	 * builder's filter. When both exist, the context query is added to the given filter as a MUST
	 * clause, so that filter object is changed; with neither, the result is null and no filter
	 * applies.
	 */
	private QueryFilter getQueryFilter(BooleanQuery filter, Collection<UUID> contexts) {
		QueryFilter queryFilter = null;
		if (contexts != null && !contexts.isEmpty()) {
			BooleanQuery contextsQuery = new BooleanQuery();
			contextsQuery.setBoost(0.0f);
			for (UUID context : contexts) {
				TermQuery contextQuery = new TermQuery(new Term("_context", context.getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(contextsQuery, contextQuery, BooleanClause.Occur.SHOULD);
			}
			if (filter != null) {
				QueryUtils.conditionalAdd(filter, contextsQuery, BooleanClause.Occur.MUST);
				queryFilter = new QueryFilter(filter);	
			} else {
				queryFilter = new QueryFilter(contextsQuery);
			}
		} else if (filter != null) {
			queryFilter = new QueryFilter(filter);
		}
		return queryFilter;
	}
	
	/**
	 * Uses type both as the item type to look up and as the constraint, so hits of other types may
	 * be replaced by their containers of that type.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, String id, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess) throws TeamRepositoryException {
		try {
			String constrainType = type;
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			// The first query scores documents and the second is the filter passed to execute.
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, type, constrainType, searchScope, indexAccess);
			return execute(context, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, constrainType, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder));
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, null, searchScope, null)), e); //$NON-NLS-1$
		}
	}

	/**
	 * The id is passed to the builder together with name and content, and type serves as the
	 * constraint in execute.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, String id, String name, String content, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, name, content, type, searchScope, indexAccess, analyzer);
			return execute(context, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, type, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder));
		} catch (IOException e) {
			// The logged text joins name and content with a blank line.
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, name + "\n\n" + content, searchScope, null)), e); //$NON-NLS-1$
		}
	}

	public List<IScoredResult> findDuplicate(Collection<UUID> context, String name, String content, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(name, content, type, searchScope, indexAccess, analyzer);
			return execute(context, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, type, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder));
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, type, name + "\n\n" + content, searchScope, null)), e); //$NON-NLS-1$
    	}
	}

	/**
	 * No scope and no constraint are given, so execute never swaps a hit for its container; the
	 * duplicate minimum score factor is still used.
	 */
	public List<IScoredResult> findRelated(Collection<UUID> context, String id, String type, ISynchronizedIndexAccess indexAccess) throws TeamRepositoryException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, type, null, null, indexAccess);
			return execute(context, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder));
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, null, null, null)), e); //$NON-NLS-1$
		}
	}

	public List<IScoredResult> findRelated(Collection<UUID> context, String name, String content, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			QueryUtils.Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(name, content, null, null, indexAccess, analyzer);
			return execute(context, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder));
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, name + "\n\n" + content, null, null)), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * @param builder {@link FindRelatedQueryBuilder}
	 * @return max(0.1, 1 - ((number of unknown terms) /  ((number of unknown terms) + (number of known terms)))), or 1 if there are no terms
	 */
	private float getScoreNormalizationFactor(FindRelatedQueryBuilder builder) {
		// The counts come from the builder after buildQuery has run, which the callers ensure by
		// building the queries first. For example, 3 unknown and 1 known terms give a ratio of
		// 0.75 and a factor of 0.25, while 19 unknown and 1 known give 0.05, which is raised to
		// the 0.1 floor.
		float unknownTermCount = builder.getUnknownTermCount();
		float knownTermCount = builder.getKnownTermCount();
		float allTermCount = unknownTermCount + knownTermCount;
		// With no terms at all this avoids 0/0 and leaves the scores unscaled.
		if (allTermCount == 0f) {
			return 1f;
		}
		float unknownTermRatio = unknownTermCount / allTermCount;
		return Math.max(0.1f, 1f - unknownTermRatio);
	}
	
	private List<IScoredResult> execute(
			Collection<UUID> context,
            Query query,
            BooleanQuery filter,
            String[] searchScope,
            ISynchronizedIndexAccess indexAccess,
            String constrainType,
            float minScoreFactor,
            float maxScoreRatio)
            throws IOException {
		// The context collection has two roles: it restricts the query through getQueryFilter and
		// it decides which container references stay visible. minScoreFactor goes to the index
		// access, and maxScoreRatio scales only the first score recorded for a reference.
		List<IScoredResult> results = new ArrayList<IScoredResult>();
		AnalyzerDebugUtils.printQuery(query);
		// getQueryFilter may add the context clause into the filter query before the search runs.
		List<QueryUtils.Pair<Document,Float>> documents = indexAccess.search(searchScope, query, getQueryFilter(filter, context), minScoreFactor);
		// Hits merge when their URIReferenceDTO keys are equal under that type's equals and
		// hashCode.
		Map<URIReferenceDTO, ScoredResultDTO> mapRefToResult = new HashMap<URIReferenceDTO,ScoredResultDTO>(documents.size());
		for (int i=0; i<documents.size(); i++) {
			// Document scores are float values; they are mapped to long by multiplying with SCORE_TO_LONG_MULTIPLIER and rounding.
			// Container values are parallel arrays: containerType, containerName and containerDetails follow containerId.
			Document document = documents.get(i).getFirst();
			// first get the result artifact
			String id = document.get("_id"); //$NON-NLS-1$
			String type = document.get("_artifactType"); //$NON-NLS-1$
			String name = document.get("_artifactName"); //$NON-NLS-1$
			String details = document.get("_artifactDetails"); //$NON-NLS-1$
			// Falls back to the stored _name when no _artifactDetails value was stored.
			if(details==null)
				details=document.get("_name"); //$NON-NLS-1$
			URIReferenceDTO resultReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
			resultReference.setName(name);
			resultReference.setDetails(details);
			resultReference.setTypeVal(type);
			resultReference.setUriVal(id);
			// For example, a float score of 0.734 becomes 73400.
			long score = Math.round(documents.get(i).getSecond() * SCORE_TO_LONG_MULTIPLIER);
			// now the related container
			List<URIReferenceDTO> containerReferences = null;
			// Lucene returns null for a field the document lacks, so a document without containers
			// keeps a null container list.
			String[] containerIds = document.getValues("_containerId"); //$NON-NLS-1$
			if(containerIds!=null) {
				containerReferences = new ArrayList<URIReferenceDTO>(containerIds.length);
				// containers can be restricted by context
				String[] containerContexts = document.getValues("_containerContext"); //$NON-NLS-1$
				String[] containerTypes = document.getValues("_containerType"); //$NON-NLS-1$
				String[] containerDetails = document.getValues("_containerDetails"); //$NON-NLS-1$
				String[] containerNames = document.getValues("_containerName"); //$NON-NLS-1$
				for (int j = 0; j < containerIds.length; j++) {
					String containerId = containerIds[j];
					// The context array may be missing or shorter than the id array, and a missing
					// entry counts as unrestricted; the type, detail and name arrays are read at
					// every index j, so they must be at least as long as containerIds.
					String containerContext = (containerContexts != null && containerContexts.length > j) ? containerContexts[j] : null;
					String containerType = containerTypes[j];
					String containerDetail = containerDetails[j];
					String containerName = containerNames[j];
					// A container is kept if it has no context, if no contexts were requested, or
					// if its context is one of them; for example, with requested contexts {A}, a
					// container in context B is dropped.
					if (containerContext == null || context == null || context.isEmpty() || context.contains(UUID.valueOf(containerContext))) {
						URIReferenceDTO containerReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
						containerReference.setName(containerName);
						containerReference.setDetails(containerDetail);
						containerReference.setTypeVal(containerType);
						containerReference.setUriVal(containerId);
						containerReferences.add(containerReference);
					}
				}
			}

			// if the doc has a container like TeamArea we would produce a mixed item (e.g both work items and team areas)
			// in this case we replace the actual result by one of its container - as it matches the type constraint.
			if (constrainType != null && !type.equals(constrainType) && containerReferences != null) {
				for (URIReferenceDTO containerReference : containerReferences) {
					if (containerReference.getTypeVal().equals(constrainType)) {
						resultReference = containerReference;
						containerReferences = null;
						break;
					}
				}
			}

			// add or accumulate score, sort later
			ScoredResultDTO existingResult = mapRefToResult.get(resultReference);
			// A later hit on the same reference adds its raw, unscaled score, capped at the
			// multiplier, for example 60000 plus 70000 gives 100000; its containers are not merged
			// in.
			if(existingResult!=null) {
				// If the result exists, add scores, capped at SCORE_TO_LONG_MULTIPLIER
				long existingScore = existingResult.getScore();
				long newScore = Math.min(SCORE_TO_LONG_MULTIPLIER, (score+existingScore)); 
				existingResult.setScore(newScore);
			}
			else
			{
				// new result, add to result list and remember in map, that list will be sorted later
				ScoredResultDTO result = ResultFactory.eINSTANCE.createScoredResultDTO();
				result.setResultValue(resultReference);
				// The cast truncates, for example 80000 scaled by 0.25 gives 20000.
				result.setScore((long)(score * maxScoreRatio));
				if(null != containerReferences) {
					result.getContainerValues().addAll(containerReferences);
				}
				results.add(result);
				// The key is the same reference object that was just stored, so later hits compare
				// against it.
				mapRefToResult.put(result.getResultValue(), result);
			}
		}
		// now orders the results by score
		Collections.sort(results, new Comparator<IScoredResult>() {
			// Higher scores come first; Collections.sort is stable, so equal scores keep the order
			// in which they were first found.
			public int compare(IScoredResult o1, IScoredResult o2) {
				if (o1.getScore() == o2.getScore()) return 0;
				return o1.getScore() > o2.getScore() ? -1 : 1;
			}
		});
		
		return results;
	}
		
	public List<IScoredResult> find(final Collection<UUID> contexts, final UUID[] owners, final String text, String language,
			final String[] searchScope, final String constrainType, boolean ignored, IConfigFilter configFilter) throws FulltextException {
		return run(language, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				// The owner restriction wraps the index access given by run before the indexed
				// find uses it.
				return find(contexts, text, searchScope, constrainType, restrictToOwners(indexAccess, owners), analyzer);
			}
		});
	}

	public List<IScoredResult> findDuplicate(final Collection<UUID> contexts, final UUID[] owners, final String name, final String content,
			String language, final String type, final String[] searchScope, IConfigFilter configFilter) throws FulltextException {
		return run(language, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				return findDuplicate(contexts, name, content, type, searchScope, restrictToOwners(indexAccess, owners), analyzer);
			}
		});
	}

	public List<IScoredResult> findDuplicateByReference(final Collection<UUID> contexts, final UUID[] owners, final String id, final String name,
			final String content, String language, final String type, final String[] searchScope, IConfigFilter configFilter)
			throws FulltextException {
		return run(language, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				return findDuplicate(contexts, id, name, content, type, searchScope, restrictToOwners(indexAccess, owners), analyzer);
			}
		});
	}

	public List<IScoredResult> findRelated(final Collection<UUID> contexts, final String name, final String content, String language,
			IConfigFilter configFilter) throws FulltextException {
		return run(language, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				// This search is not restricted to owners and runs on the unwrapped index access.
				return findRelated(contexts, name, content, indexAccess, analyzer);
			}
		});
	}

	public List<IScoredResult> findRelatedByReference(final Collection<UUID> contexts, final String id, final String type,
			IConfigFilter configFilter) throws FulltextException {
		// No language is passed, so the stemming language is set to null for the call.
		return run(null, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				return findRelated(contexts, id, type, indexAccess);
			}
		});
	}

	public List<IScoredResult> findByContainerReferences(final Collection<UUID> contexts, final UUID[] owners,
			final URIReference[] containerReferences, final String[] searchScope, final String constrainType, IConfigFilter configFilter)
			throws FulltextException {
		return run(null, configFilter, new Search() {
			public List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException {
				BooleanQuery bQuery = new BooleanQuery();
				BooleanQuery containersQuery = new BooleanQuery();
				// Each container id becomes a SHOULD clause, so a document held by any one of the
				// containers matches.
				for (URIReference containerReference : containerReferences) {
					TermQuery containerQuery = new TermQuery(new Term("_containerId", containerReference.getURI().toString())); //$NON-NLS-1$
					QueryUtils.conditionalAdd(containersQuery, containerQuery, BooleanClause.Occur.SHOULD);
				}
				// With no container clauses the method returns an empty list without searching,
				// and run still passes that list to the config filter.
				if (containersQuery.clauses().isEmpty()) {
					return new ArrayList<IScoredResult>();
				}
				QueryUtils.conditionalAdd(bQuery, containersQuery, BooleanClause.Occur.MUST);
				addConstrainType(bQuery, constrainType);
				try {
					// Like the free text find, the search uses a minimum score factor of 0 and
					// unscaled scores.
					return execute(contexts, bQuery, null, searchScope, restrictToOwners(indexAccess, owners), constrainType, 0.0f, DEFAULT_SCORE_FACTOR);
				} catch (IOException e) {
					throw new TeamRepositoryException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, null, searchScope, constrainType)), e); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * A search on the index manager's index access and analyzer.
	 */
	private interface Search {
		List<IScoredResult> run(ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException;
	}

	/**
	 * Runs the search with the language set for stemming, and keeps the results the config filter
	 * keeps.
	 */
	private List<IScoredResult> run(String language, IConfigFilter configFilter, Search search) throws FulltextException {
		// The previous stemming language is restored in finally, so it comes back even when the
		// search or the config filter fails. PermissionDeniedException is caught before the
		// general TeamRepositoryException so it is reported as NoPermissionException, and failures
		// from configFilter.filter are converted the same way.
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		String previousLanguage = PorterStemFilter.setLanguage(language);
		try {
			List<IScoredResult> results = search.run(indexManager.getIndexAccess(), indexManager.getAnalyzer());
			if (configFilter == null) {
				return results;
			}
			List<IScoredResult> filteredResults = new ArrayList<IScoredResult>();
			configFilter.filter(results, filteredResults);
			return filteredResults;
		} catch (PermissionDeniedException e) {
			throw new NoPermissionException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		} finally {
			PorterStemFilter.setLanguage(previousLanguage);
		}
	}

	/**
	 * @return an index access whose searches find only documents of one of the owners, or the given
	 *         access when no owners are given
	 */
	private ISynchronizedIndexAccess restrictToOwners(final ISynchronizedIndexAccess indexAccess, UUID[] owners) {
		// Owners are combined with OR, so with owners {X, Y} a document matches if its _owner is X
		// or Y. Only search is filtered; term vectors, document frequencies, term docs, document
		// counts and optimization state still come unchanged from the wrapped access.
		if (owners == null || owners.length == 0) {
			return indexAccess;
		}
		BooleanQuery ownersQuery = new BooleanQuery();
		for (UUID owner : owners) {
			QueryUtils.conditionalAdd(ownersQuery, new TermQuery(new Term("_owner", owner.getUuidValue())), BooleanClause.Occur.SHOULD); //$NON-NLS-1$
		}
		final QueryWrapperFilter ownersFilter = new QueryWrapperFilter(ownersQuery);
		return new ISynchronizedIndexAccess() {
			public List<QueryUtils.Pair<Document, Float>> search(String[] types, Query query, QueryFilter typeFilter, float minScore) throws IOException {
				// The FilteredQuery keeps the wrapped query's scoring and limits its matches to
				// documents accepted by the owners filter.
				return indexAccess.search(types, new FilteredQuery(query, ownersFilter), typeFilter, minScore);
			}

			public TermFreqVector getTermFreqVector(int luceneID, String type, String field) throws IOException {
				return indexAccess.getTermFreqVector(luceneID, type, field);
			}

			public int docFreq(String[] types, Term term) throws IOException {
				return indexAccess.docFreq(types, term);
			}

			public TermDocs termDocs(String type, Term term) throws IOException {
				return indexAccess.termDocs(type, term);
			}

			public int numDocs(String[] types) throws IOException {
				return indexAccess.numDocs(types);
			}

			public boolean isOptimized(String type) throws IOException {
				return indexAccess.isOptimized(type);
			}
		};
	}

	/**
	* @param id
	* @param type 
	* @param text 
	* @param searchScope 
	* @param constrainType 
	* @return details for log messages
	*/
	private String getLogDetails(String id, String type, String text, String[] searchScope, String constrainType) {
		// Null values appear as the word null in the message; scope entries are joined with
		// trailing spaces, so scopes a and b give " [Search Scope: a b ] ", and a null or empty
		// scope is shown as null.
		String details = ""; //$NON-NLS-1$
		details += " [Text: " + text + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [Constrain Type: " + constrainType + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [ID: " + id + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [Type: " + type + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		if(searchScope==null || searchScope.length==0) {
			details += " [Search Scope: null] "; //$NON-NLS-1$
		}
		else {
			String scopeVal = ""; //$NON-NLS-1$
			for (String scope : searchScope) {
				scopeVal += scope + " "; //$NON-NLS-1$
			}
			details += " [Search Scope: " + scopeVal + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return details;
	}
}
