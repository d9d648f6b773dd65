/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Content stored in the repository, kept in memory.
 */
public class ContentStore implements IContentService {

	private final Map<IContent, byte[]> fContents = new ConcurrentHashMap<IContent, byte[]>();

	/**
	 * @param encoding the declared encoding, or <code>null</code>
	 */
	public IContent store(byte[] data, String contentType, String encoding) {
		IContent content = new Content(contentType, encoding);
		fContents.put(content, data.clone());
		return content;
	}

	public void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException {
		byte[] data = fContents.get(content);
		try (OutputStream stream = out) {
			if (data == null)
				throw new TeamRepositoryException("No such content"); //$NON-NLS-1$
			stream.write(data);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static final class Content implements IContent {
		private final String fContentType;
		private final String fEncoding;

		Content(String contentType, String encoding) {
			fContentType = contentType;
			fEncoding = encoding;
		}

		public String getContentType() {
			return fContentType;
		}

		public String getCharacterEncoding() {
			return fEncoding;
		}
	}
}
