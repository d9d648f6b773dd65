/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.AbstractIndexingParticipant;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The indexing participant of the type "standin.file": the files of the data folder's "files"
 * folder, read through the content service. ".txt" is text/plain, ".html" and ".htm" text/html,
 * ".xhtml" application/xhtml+xml; a middle extension that names a charset declares the encoding
 * (notes.ISO-8859-1.txt). Files of other types are left out.
 */
public class FileIndexingParticipant extends AbstractIndexingParticipant {

	public static final String TYPE = "standin.file"; //$NON-NLS-1$

	/**
	 * The files seen so far, per folder; one that is gone is reported as deleted. The plug-in
	 * creates a participant for each pass, so this outlives the instances.
	 */
	private static final Map<File, Set<URI>> fgKnown = new HashMap<File, Set<URI>>();

	private final Set<URI> fKnown;

	public FileIndexingParticipant() {
		synchronized (fgKnown) {
			fKnown = fgKnown.computeIfAbsent(getFolder(), folder -> {
				Set<URI> known = ConcurrentHashMap.newKeySet();
				for (File file : listFiles()) {
					known.add(file.toURI());
				}
				return known;
			});
		}
	}

	public Collection<IInformationArtifact> resolve(Collection<URIReference> uris) throws TeamRepositoryException {
		Collection<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>();
		for (URIReference uri : uris) {
			File file = new File(uri.getURI());
			if (file.isFile()) {
				addArtifact(file, artifacts);
			}
		}
		return artifacts;
	}

	@Override
	public Collection<IInformationArtifact> getModifiedArtifacts(long start, long end) throws TeamRepositoryException {
		Collection<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>();
		for (File file : listFiles()) {
			fKnown.add(file.toURI());
			if (file.lastModified() > start && file.lastModified() <= end) {
				addArtifact(file, artifacts);
			}
		}
		return artifacts;
	}

	@Override
	public Collection<URIReference> getDeletedArtifactReferences(long start, long end) {
		Collection<URIReference> deleted = new ArrayList<URIReference>();
		for (URI uri : fKnown.toArray(new URI[0])) {
			if (!new File(uri).exists()) {
				fKnown.remove(uri);
				deleted.add(new URIReference(uri.getPath(), uri.getPath(), TYPE, uri));
			}
		}
		return deleted;
	}

	private void addArtifact(File file, Collection<IInformationArtifact> artifacts) throws TeamRepositoryException {
		String contentType = getContentType(file.getName());
		if (contentType == null) {
			return;
		}
		try {
			ContentStore contents = (ContentStore) getService(IContentService.class);
			IContent content = contents.store(Files.readAllBytes(file.toPath()), contentType, getEncoding(file.getName()));
			URIReference reference = new URIReference(file.getName(), file.getName(), TYPE, file.toURI());
			artifacts.add(new ContentInformationArtifact(contents, reference, file.getName(), content, null, null, null, file.lastModified()));
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static String getContentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
		case "txt": //$NON-NLS-1$
			return "text/plain"; //$NON-NLS-1$
		case "html": //$NON-NLS-1$
		case "htm": //$NON-NLS-1$
			return "text/html"; //$NON-NLS-1$
		case "xhtml": //$NON-NLS-1$
			return "application/xhtml+xml"; //$NON-NLS-1$
		default:
			return null;
		}
	}

	private static String getEncoding(String name) {
		String[] parts = name.split("\\."); //$NON-NLS-1$
		if (parts.length < 3) {
			return null;
		}
		String encoding = parts[parts.length - 2];
		try {
			return Charset.isSupported(encoding) ? encoding : null;
		} catch (IllegalCharsetNameException e) {
			return null;
		}
	}

	private static File getFolder() {
		return new File(Server.getDataFolder(), "files"); //$NON-NLS-1$
	}

	private static File[] listFiles() {
		File[] files = getFolder().listFiles(File::isFile);
		return files != null ? files : new File[0];
	}
}
