/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.fulltext.common.internal.service.IClientTestService;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.internal.ClientTestServiceImpl;
import com.ibm.team.fulltext.service.internal.FullTextDiagnosticService;
import com.ibm.team.fulltext.service.internal.FullTextServiceImpl;
import com.ibm.team.fulltext.service.internal.FulltextMigrationHandler;
import com.ibm.team.fulltext.service.internal.FulltextReIndexer;
import com.ibm.team.fulltext.service.internal.FulltextServicePlugin;
import com.ibm.team.fulltext.service.internal.IFullTextDiagnosticService;
import com.ibm.team.fulltext.service.internal.IndexingAsyncTask;
import com.ibm.team.fulltext.service.internal.StandAloneFulltextIndexingTask;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.setup.ISetupStatusService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The stand-in server: it builds the extension registry from the plug-in's plugin.xml and its own
 * (standin/plugin.xml), starts the plug-in, creates its services and the plug-in's classes and
 * activates them. It also answers the simple services itself: time, node, server description,
 * setup status, locale, primary or backup mode.
 */
public final class Server implements ITimeService, IDistributedOperationService, IServerDescriptionService, ISetupStatusService,
		ILocaleService, IPrimaryAndBackupServersManager {

	/**
	 * Configuration properties of the fulltext service.
	 */
	private static final Set<String> FULLTEXT_PROPERTIES = new LinkedHashSet<String>(Arrays.asList(FullTextServiceImpl.KEY_INDEX_LOCATION,
			FullTextServiceImpl.CFG_ACTIVATE_CJK_ANALYZER, FullTextServiceImpl.CFG_ACTIVATE_LANGUAGE_STEMMER));

	private static final Object REGISTRY_TOKEN = new Object();
	private static IExtensionRegistry fgRegistry;
	private static volatile File fgDataFolder;

	public final Repository repository;
	public final ContentStore contents = new ContentStore();
	public final ContextManager contexts = new ContextManager();
	public final Configurations configurations = new Configurations();
	public final Transactions transactions = new Transactions();
	public final Counters counters = new Counters();
	public final TextIndexers textIndexers = new TextIndexers();

	public final FullTextServiceImpl fullText = new FullTextServiceImpl();
	public final ClientTestServiceImpl clientTest = new ClientTestServiceImpl();
	public final FullTextDiagnosticService diagnostics = new FullTextDiagnosticService();
	public final IndexingAsyncTask indexingTask = new IndexingAsyncTask();
	public final StandAloneFulltextIndexingTask standAloneTask = new StandAloneFulltextIndexingTask();
	public final FulltextReIndexer reIndexer = new FulltextReIndexer();
	public final FulltextMigrationHandler migrationHandler = new FulltextMigrationHandler();

	private final FulltextServicePlugin fPlugin = new FulltextServicePlugin();
	private volatile String fNodeId = "node1"; //$NON-NLS-1$
	private volatile boolean fInCluster;
	private volatile String fPublicUriRoot = "https://localhost:9443/repository"; //$NON-NLS-1$
	private volatile boolean fTeamServer;
	private volatile boolean fSetupRun = true;
	private volatile Locale fLocale = Locale.ENGLISH;
	private volatile boolean fRunningOnBackupServer;

	private Server(File dataFolder) {
		fgDataFolder = dataFolder.getAbsoluteFile();
		repository = new Repository(fgDataFolder);
		fullText.setConfigProperties(Collections.singletonMap(FullTextServiceImpl.KEY_INDEX_LOCATION, fgDataFolder.getPath()), false);
	}

	/**
	 * Starts the server on the data folder with the given settings (see {@link #set(String, String)}).
	 */
	public static Server start(File dataFolder, Map<String, String> settings) throws Exception {
		Server server = new Server(dataFolder);
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			server.set(setting.getKey(), setting.getValue());
		}
		server.start();
		return server;
	}

	/**
	 * @return the data folder of the running server
	 */
	public static File getDataFolder() {
		return fgDataFolder;
	}

	private void start() throws Exception {
		createRegistry();
		fPlugin.start(bundleContext());
		Services.register(ITimeService.class, this);
		Services.register(IDistributedOperationService.class, this);
		Services.register(IServerDescriptionService.class, this);
		Services.register(ISetupStatusService.class, this);
		Services.register(ILocaleService.class, this);
		Services.register(IPrimaryAndBackupServersManager.class, this);
		Services.register(IRepositoryItemService.class, repository);
		Services.register(IChangeEventService.class, repository);
		Services.register(IQueryService.class, repository);
		Services.register(IContentService.class, contents);
		Services.register(IContextManagerService.class, contexts);
		Services.register(IPermissionService.class, contexts);
		Services.register(IInternalConfigurationManagementService.class, configurations);
		Services.register(ITransactionService.class, transactions);
		Services.register(ICounterService.class, counters);
		Services.register(ITextIndexerService.class, textIndexers);
		Services.register(IFullTextService.class, fullText);
		Services.register(IClientTestService.class, clientTest);
		Services.register(IFullTextDiagnosticService.class, diagnostics);
		transactions.register("com.ibm.team.fulltext", indexingTask); //$NON-NLS-1$
		textIndexers.register(reIndexer);
		fullText.activateService();
		clientTest.activateService();
		diagnostics.activateService();
		Scheduler.INSTANCE.schedule(standAloneTask);
	}

	/**
	 * Deactivates the services and stops the plug-in.
	 */
	public void stop() throws Exception {
		Scheduler.INSTANCE.cancel(standAloneTask);
		diagnostics.deactivateService();
		clientTest.deactivateService();
		fullText.deactivateService();
		fPlugin.stop(bundleContext());
		Services.clear();
	}

	/**
	 * Changes a setting. The fulltext service's configuration properties (indexLocation,
	 * lucene.cjk.analyzer.enabled, lucene.language.stemmer.enabled) are handed to it; the others
	 * are the stand-in's: user, admins, readPermission, publicContexts, contexts.&lt;user&gt;,
	 * nodeId, cluster, publicUriRoot, teamServer, setupRun, locale, backupServer,
	 * configurationAware, backupTaskSeconds. Lists are comma separated.
	 */
	public void set(String key, String value) {
		if (FULLTEXT_PROPERTIES.contains(key)) {
			fullText.setConfigProperties(Collections.singletonMap(key, value), Services.get(IFullTextService.class) != null);
		} else if (key.startsWith("contexts.")) { //$NON-NLS-1$
			contexts.setUserContexts(key.substring("contexts.".length()), uuids(value)); //$NON-NLS-1$
		} else {
			switch (key) {
			case "user": //$NON-NLS-1$
				TeamServiceContext.getCurrent().setUserid(value);
				break;
			case "admins": //$NON-NLS-1$
				contexts.setAdmins(list(value));
				break;
			case "readPermission": //$NON-NLS-1$
				contexts.setReadPermissionEnabled(Boolean.parseBoolean(value));
				break;
			case "publicContexts": //$NON-NLS-1$
				contexts.setPublicContexts(uuids(value));
				break;
			case "nodeId": //$NON-NLS-1$
				fNodeId = value == null || value.isEmpty() ? null : value;
				break;
			case "cluster": //$NON-NLS-1$
				fInCluster = Boolean.parseBoolean(value);
				break;
			case "publicUriRoot": //$NON-NLS-1$
				fPublicUriRoot = value == null || value.isEmpty() ? null : value;
				break;
			case "teamServer": //$NON-NLS-1$
				fTeamServer = Boolean.parseBoolean(value);
				break;
			case "setupRun": //$NON-NLS-1$
				fSetupRun = Boolean.parseBoolean(value);
				break;
			case "locale": //$NON-NLS-1$
				fLocale = Locale.forLanguageTag(value);
				break;
			case "backupServer": //$NON-NLS-1$
				fRunningOnBackupServer = Boolean.parseBoolean(value);
				break;
			case "configurationAware": //$NON-NLS-1$
				SimpleServerDescription.INSTANCE.setConfigurationAware(Boolean.parseBoolean(value));
				break;
			case "backupTaskSeconds": //$NON-NLS-1$
				Scheduler.INSTANCE.setRepeatSeconds(Long.parseLong(value));
				break;
			default:
				throw new IllegalArgumentException("Unknown setting " + key); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Removes an extension of the registry, e.g. "standin.issueKeyTokenizer".
	 *
	 * @return whether there was such an extension
	 */
	public boolean removeExtension(String extensionId) throws InterruptedException {
		IExtension extension = fgRegistry.getExtension(extensionId);
		if (extension == null)
			return false;
		// The registry tells its listeners on a thread of its own, in the order they were added:
		// once this last listener has heard of the removal, the plug-in's listeners have too.
		CountDownLatch told = new CountDownLatch(1);
		IRegistryEventListener listener = new IRegistryEventListener() {
			public void added(IExtension[] extensions) {
			}

			public void removed(IExtension[] extensions) {
				told.countDown();
			}

			public void added(IExtensionPoint[] extensionPoints) {
			}

			public void removed(IExtensionPoint[] extensionPoints) {
			}
		};
		fgRegistry.addListener(listener, extension.getExtensionPointUniqueIdentifier());
		try {
			return fgRegistry.removeExtension(extension, REGISTRY_TOKEN) && told.await(10, TimeUnit.SECONDS);
		} finally {
			fgRegistry.removeListener(listener);
		}
	}

	private static synchronized void createRegistry() throws Exception {
		if (fgRegistry != null)
			return;
		fgRegistry = RegistryFactory.createRegistry(null, REGISTRY_TOKEN, null);
		contribute("/plugin.xml", FulltextServicePlugin.PLUGIN_ID); //$NON-NLS-1$
		contribute("/standin/plugin.xml", "standin"); //$NON-NLS-1$ //$NON-NLS-2$
		RegistryFactory.setDefaultRegistryProvider(() -> fgRegistry);
	}

	private static void contribute(String resource, String contributor) throws Exception {
		try (InputStream in = Server.class.getResourceAsStream(resource)) {
			fgRegistry.addContribution(in, ContributorFactorySimple.createContributor(contributor), false, resource, null, REGISTRY_TOKEN);
		}
	}

	/**
	 * The plug-in asks its context only for its bundle.
	 */
	private static BundleContext bundleContext() {
		// Of the bundle's methods, only getSymbolicName answers here, with the plug-in's id; every
		// other one gives null, where a bundle of an OSGi framework answers with its real id,
		// state, headers and so on. A method with a primitive result, such as getBundleId, throws
		// NullPointerException, since a proxy's null cannot be unboxed.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> "getSymbolicName".equals(method.getName()) ? FulltextServicePlugin.PLUGIN_ID : null); //$NON-NLS-1$
		// Of the context's methods, only getBundle answers, with the bundle above; the rest give
		// null, where an OSGi framework's context answers getBundles, getProperty or
		// registerService, so each call of those by the plug-in sees null.
		return (BundleContext) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> "getBundle".equals(method.getName()) ? bundle : null); //$NON-NLS-1$
	}

	private static Set<String> list(String value) {
		Set<String> items = new LinkedHashSet<String>();
		for (String item : String.valueOf(value).split(",")) { //$NON-NLS-1$
			if (!item.trim().isEmpty())
				items.add(item.trim());
		}
		return items;
	}

	private static Set<UUID> uuids(String value) {
		Set<UUID> uuids = new LinkedHashSet<UUID>();
		for (String item : list(value)) {
			uuids.add(UUID.valueOf(item));
		}
		return uuids;
	}

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public String humanReadableNodeId() {
		return fNodeId != null ? fNodeId : "local"; //$NON-NLS-1$
	}

	public boolean isInCluster() {
		return fInCluster;
	}

	public String getPublicUriRoot() {
		return fPublicUriRoot;
	}

	public boolean isThisJazzTeamServer() {
		return fTeamServer;
	}

	public boolean hasSetupBeenRun() {
		return fSetupRun;
	}

	public Locale getLocale() {
		return fLocale;
	}

	public String getNodeId() {
		return fNodeId;
	}

	public boolean isRunningOnBackupServer(IndexKind kind) {
		return fRunningOnBackupServer;
	}

	public void setRunningOnBackupServer(boolean runningOnBackupServer, IndexKind kind) {
		fRunningOnBackupServer = runningOnBackupServer;
	}
}
