/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.fulltext.service.SearchOptionsExtended;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IDiagnosticResult;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * The start: plays the server for the plug-in. It takes a data folder and settings
 * (key=value, see Server.set), starts the server, then runs one call per line of standard input
 * (tab separated: the call, then its arguments; an empty field is null) and prints each result,
 * or "error: " and the failure. At the end of the input it stops the server.
 */
public final class Main {

	private final Server fServer;

	private Main(Server server) {
		fServer = server;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: <data folder> [setting=value ...]"); //$NON-NLS-1$
			System.exit(2);
		}
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for (String setting : Arrays.asList(args).subList(1, args.length)) {
			int equals = setting.indexOf('=');
			settings.put(setting.substring(0, equals), setting.substring(equals + 1));
		}
		Main main = new Main(Server.start(new File(args[0]), settings));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().isEmpty() || line.startsWith("#")) //$NON-NLS-1$
				continue;
			System.out.println("> " + line); //$NON-NLS-1$
			try {
				main.call(fields(line));
			} catch (Throwable e) {
				System.out.println("error: " + e); //$NON-NLS-1$
			}
		}
		main.fServer.stop();
	}

	private static List<String> fields(String line) {
		List<String> fields = new ArrayList<String>();
		for (String field : line.split("\t", -1)) { //$NON-NLS-1$
			fields.add(field.isEmpty() ? null : field);
		}
		return fields;
	}

	private void call(List<String> fields) throws Exception {
		String name = fields.get(0);
		List<String> args = fields.subList(1, fields.size());
		IFullTextService fts = fServer.fullText;
		switch (name) {
		case "tx": //$NON-NLS-1$
			fServer.transactions.run(() -> {
				call(args.subList(1, args.size()));
				if ("fail".equals(args.get(0))) //$NON-NLS-1$
					throw new IllegalStateException("the transaction failed"); //$NON-NLS-1$
				return null;
			});
			break;
		case "fts.index": //$NON-NLS-1$
			fts.index(artifacts(args.subList(1, args.size())), Boolean.parseBoolean(args.get(0)));
			System.out.println("indexed"); //$NON-NLS-1$
			break;
		case "fts.delete": //$NON-NLS-1$
			URIReference container = arg(args, 2) != null ? new URIReference(null, null, arg(args, 3), URI.create(arg(args, 2))) : null;
			fts.delete(new URIReference(null, null, args.get(1), URI.create(args.get(0))), container);
			System.out.println("deleted"); //$NON-NLS-1$
			break;
		case "fts.find": //$NON-NLS-1$
			print(fts.find(args.get(0), list(arg(args, 1)), arg(args, 2), uuids(arg(args, 3))));
			break;
		case "fts.findDuplicate": //$NON-NLS-1$
			print(fts.findDuplicate(args.get(0), args.get(1), args.get(2), list(arg(args, 3)), uuids(arg(args, 4))));
			break;
		case "fts.findDuplicateByReference": //$NON-NLS-1$
			print(fts.findDuplicateByReference(args.get(0), args.get(1), args.get(2), args.get(3), list(arg(args, 4)), uuids(arg(args, 5))));
			break;
		case "fts.findRelated": //$NON-NLS-1$
			print(fts.findRelated(args.get(0), arg(args, 1)));
			break;
		case "fts.findRelatedByReference": //$NON-NLS-1$
			print(fts.findRelatedByReference(args.get(0), args.get(1)));
			break;
		case "fts.search": //$NON-NLS-1$
			print(fts.search(searchOptions(args)));
			break;
		case "fts.updateIndex": //$NON-NLS-1$
			System.out.println("updated: " + fts.updateIndex(null)); //$NON-NLS-1$
			break;
		case "fts.backup": //$NON-NLS-1$
			Map<String, Long> progress = new TreeMap<String, Long>();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args.get(0)))) {
				fts.backup(zip, args.get(1), progress);
			}
			System.out.println("progress: " + progress); //$NON-NLS-1$
			break;
		case "fts.getBackupIndexSize": //$NON-NLS-1$
			System.out.println(fts.getBackupIndexSize(args.get(0)));
			break;
		case "fts.clearBackup": //$NON-NLS-1$
			fts.clearBackup(args.get(0));
			System.out.println("cleared"); //$NON-NLS-1$
			break;
		case "fts.getIndexLocation": //$NON-NLS-1$
			System.out.println(fts.getIndexLocation());
			break;
		case "fts.getIndexDiskSpace": //$NON-NLS-1$
			System.out.println(fts.getIndexDiskSpace());
			break;
		case "fts.getFullIndexName": //$NON-NLS-1$
			System.out.println(fts.getFullIndexName());
			break;
		case "fts.corruptedIndexes": //$NON-NLS-1$
			System.out.println(fts.corruptedIndexes());
			break;
		case "fts.cleanUpUnusedVersions": //$NON-NLS-1$
			fts.cleanUpUnusedVersions();
			System.out.println("cleaned up"); //$NON-NLS-1$
			break;
		case "fts.renderProgress": //$NON-NLS-1$
			fts.renderProgress(System.out);
			break;
		case "clientTest.index": //$NON-NLS-1$
			List<String> values = new ArrayList<String>(args);
			while (values.size() < 14)
				values.add(null);
			fServer.clientTest.index(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5), values.get(6),
					values.get(7), values.get(8), values.get(9), values.get(10), values.get(11), values.get(12), values.get(13));
			System.out.println("indexed"); //$NON-NLS-1$
			break;
		case "clientTest.clearIndex": //$NON-NLS-1$
			System.out.println(fServer.clientTest.clearIndex());
			break;
		case "clientTest.isReadPermissionEnabled": //$NON-NLS-1$
			System.out.println(fServer.clientTest.isReadPermissionEnabled());
			break;
		case "diagnostics.diagnose": //$NON-NLS-1$
			fServer.diagnostics.diagnose(new IDiagnosticResult() {
				public void error(String message) {
					System.out.println("error: " + message); //$NON-NLS-1$
				}

				public void warn(String message) {
					System.out.println("warning: " + message); //$NON-NLS-1$
				}
			});
			System.out.println("diagnosed"); //$NON-NLS-1$
			break;
		case "backupTask.run": //$NON-NLS-1$
			for (AbstractBackupServerTask task : AbstractBackupServerTask.getScheduledTasks()) {
				task.executeNowAndReschedule();
				System.out.println("has run once: " + task.hasRunOnce()); //$NON-NLS-1$
			}
			break;
		case "standAloneTask.run": //$NON-NLS-1$
			System.out.println("next run in: " + fServer.standAloneTask.runScheduled()); //$NON-NLS-1$
			break;
		case "reIndexer.preRebuildTextIndex": //$NON-NLS-1$
			print(fServer.reIndexer.preRebuildTextIndex());
			break;
		case "reIndexer.rebuildTextIndex": //$NON-NLS-1$
			print(fServer.reIndexer.rebuildTextIndex());
			break;
		case "textIndexer.rebuild": //$NON-NLS-1$
			fServer.textIndexers.rebuildTextIndexes(true);
			System.out.println("rebuilt"); //$NON-NLS-1$
			break;
		case "migration.preImport": //$NON-NLS-1$
			print(fServer.migrationHandler.preImport());
			break;
		case "migration.postAddTables": //$NON-NLS-1$
			print(fServer.migrationHandler.postAddTables());
			break;
		case "index.optimize": //$NON-NLS-1$
			IndexManagerImpl.getInstance().optimizeIndex();
			System.out.println("optimized"); //$NON-NLS-1$
			break;
		case "index.enableOptimization": //$NON-NLS-1$
			IndexManagerImpl.getInstance().enableIndexOptimization();
			System.out.println("enabled"); //$NON-NLS-1$
			break;
		case "index.disableOptimization": //$NON-NLS-1$
			IndexManagerImpl.getInstance().disableIndexOptimization();
			System.out.println("disabled"); //$NON-NLS-1$
			break;
		case "index.isOptimized": //$NON-NLS-1$
			System.out.println(IndexManagerImpl.getInstance().getIndexAccess().isOptimized(args.get(0)));
			break;
		case "server.set": //$NON-NLS-1$
			fServer.set(args.get(0), arg(args, 1));
			System.out.println("set"); //$NON-NLS-1$
			break;
		case "server.removeExtension": //$NON-NLS-1$
			System.out.println("removed: " + fServer.removeExtension(args.get(0))); //$NON-NLS-1$
			break;
		case "server.addState": //$NON-NLS-1$
			fServer.configurations.addState(args.get(0), UUID.valueOf(args.get(1)), UUID.valueOf(args.get(2)),
					arg(args, 3) != null ? Long.parseLong(args.get(3)) : System.currentTimeMillis());
			System.out.println("added"); //$NON-NLS-1$
			break;
		case "server.setInConfiguration": //$NON-NLS-1$
			fServer.configurations.setInConfiguration(UUID.valueOf(args.get(0)), UUID.valueOf(args.get(1)), Boolean.parseBoolean(args.get(2)));
			System.out.println("set"); //$NON-NLS-1$
			break;
		case "server.counters": //$NON-NLS-1$
			for (Map.Entry<String, IRangeCounter> counter : fServer.counters.getCounters().entrySet()) {
				IRangeCounter range = counter.getValue();
				System.out.println(counter.getKey() + ": count " + range.getCount() + ", total " + range.getTotal() + ", min " + range.getMin() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ ", max " + range.getMax()); //$NON-NLS-1$
			}
			break;
		case "server.writeFile": //$NON-NLS-1$
			File file = new File(new File(Server.getDataFolder(), "files"), args.get(0)); //$NON-NLS-1$
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), String.valueOf(arg(args, 1)).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("written: " + file); //$NON-NLS-1$
			break;
		case "server.deleteFile": //$NON-NLS-1$
			System.out.println("deleted: " + new File(new File(Server.getDataFolder(), "files"), args.get(0)).delete()); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		default:
			throw new IllegalArgumentException("unknown call " + name); //$NON-NLS-1$
		}
	}

	/**
	 * Artifacts as key=value fields, one artifact after the other, separated by a field "|". Keys:
	 * id, type, name, details, content, file (a file whose content is stored in the content
	 * service), contentType, encoding, tags, meta, language, context, containerContext, owner,
	 * container, containerType, containerName, modified.
	 */
	private List<IInformationArtifact> artifacts(List<String> fields) throws Exception {
		List<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>();
		Map<String, String> values = new HashMap<String, String>();
		for (String field : fields.toArray(new String[0])) {
			if ("|".equals(field)) { //$NON-NLS-1$
				artifacts.add(artifact(values));
				values.clear();
			} else if (field != null) {
				values.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
			}
		}
		artifacts.add(artifact(values));
		return artifacts;
	}

	private IInformationArtifact artifact(Map<String, String> values) throws Exception {
		String name = values.get("name"); //$NON-NLS-1$
		URIReference id = new URIReference(name, values.getOrDefault("details", name), values.get("type"), URI.create(values.get("id"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URIReference container = values.containsKey("container") //$NON-NLS-1$
				? new URIReference(values.get("containerName"), values.get("containerName"), values.get("containerType"), URI.create(values.get("container"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				: null;
		IContent content = null;
		if (values.containsKey("file")) { //$NON-NLS-1$
			content = fServer.contents.store(Files.readAllBytes(new File(values.get("file")).toPath()), values.getOrDefault("contentType", "text/plain"), values.get("encoding")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		long modified = values.containsKey("modified") ? Long.parseLong(values.get("modified")) : System.currentTimeMillis(); //$NON-NLS-1$ //$NON-NLS-2$
		ContentInformationArtifact artifact = new ContentInformationArtifact(fServer.contents, id, name, content, values.get("tags"), values.get("meta"), container, modified); //$NON-NLS-1$ //$NON-NLS-2$
		if (values.containsKey("content")) //$NON-NLS-1$
			artifact.setContent(new StringReader(values.get("content").replace("\\n", "\n"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (values.containsKey("language")) //$NON-NLS-1$
			artifact.setLanguage(values.get("language")); //$NON-NLS-1$
		artifact.setContext(uuid(values.get("context"))); //$NON-NLS-1$
		artifact.setContainerContext(uuid(values.get("containerContext"))); //$NON-NLS-1$
		artifact.setOwner(uuid(values.get("owner"))); //$NON-NLS-1$
		return artifact;
	}

	/**
	 * Search options as key=value fields: searchType, content, language, searchScope,
	 * constrainType, owners, name, type, id, containerReferences (URIs), vvcConfigurations
	 * (configuration ids).
	 */
	private static IFullTextService.SearchOptions searchOptions(List<String> fields) {
		SearchOptionsExtended options = new SearchOptionsExtended();
		for (String field : fields) {
			String key = field.substring(0, field.indexOf('='));
			String value = field.substring(field.indexOf('=') + 1);
			switch (key) {
			case "searchType": //$NON-NLS-1$
				options.searchType = IFullTextService.SearchType.valueOf(value);
				break;
			case "content": //$NON-NLS-1$
				options.content = value;
				break;
			case "language": //$NON-NLS-1$
				options.language = value;
				break;
			case "searchScope": //$NON-NLS-1$
				options.searchScope = list(value);
				break;
			case "constrainType": //$NON-NLS-1$
				options.constrainType = value;
				break;
			case "owners": //$NON-NLS-1$
				options.owners = uuids(value);
				break;
			case "name": //$NON-NLS-1$
				options.name = value;
				break;
			case "type": //$NON-NLS-1$
				options.type = value;
				break;
			case "id": //$NON-NLS-1$
				options.id = value;
				break;
			case "containerReferences": //$NON-NLS-1$
				String[] uris = list(value);
				options.containerReferences = new URIReference[uris.length];
				for (int i = 0; i < uris.length; i++)
					options.containerReferences[i] = new URIReference(null, null, null, URI.create(uris[i]));
				break;
			case "vvcConfigurations": //$NON-NLS-1$
				UUID[] ids = uuids(value);
				options.vvcConfigurations = new IConfigurationHandle[ids.length];
				for (int i = 0; i < ids.length; i++)
					options.vvcConfigurations[i] = new Handle("Configuration", ids[i], null, false); //$NON-NLS-1$
				break;
			default:
				throw new IllegalArgumentException("unknown search option " + key); //$NON-NLS-1$
			}
		}
		return options;
	}

	private static void print(IScoredResult[] results) {
		if (results == null) {
			System.out.println("null"); //$NON-NLS-1$
			return;
		}
		System.out.println(results.length + " results"); //$NON-NLS-1$
		for (IScoredResult result : results) {
			URIReference reference = result.getResult();
			System.out.println(result.getScore() + "\t" + reference.getURI() + "\t" + reference.getType() + "\t" + reference.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static void print(IStatus status) {
		String severity = status.getSeverity() == IStatus.OK ? "OK" : status.getSeverity() == IStatus.WARNING ? "WARNING" : "ERROR"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		System.out.println(severity + ": " + status.getMessage()); //$NON-NLS-1$
	}

	private static String arg(List<String> args, int index) {
		return index < args.size() ? args.get(index) : null;
	}

	private static String[] list(String value) {
		return value == null ? null : value.split(","); //$NON-NLS-1$
	}

	private static UUID uuid(String value) {
		return value == null ? null : UUID.valueOf(value);
	}

	private static UUID[] uuids(String value) {
		if (value == null)
			return null;
		String[] items = list(value);
		UUID[] uuids = new UUID[items.length];
		for (int i = 0; i < items.length; i++)
			uuids[i] = UUID.valueOf(items[i]);
		return uuids;
	}
}
