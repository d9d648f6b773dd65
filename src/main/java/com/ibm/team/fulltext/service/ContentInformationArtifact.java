/*
 * Wraps a repository content blob as a full-text artifact whose text is fetched lazily.
 * Construction only records metadata and checks the MIME type. The first getContent call copies
 * the blob to a temporary file, picks a character set and returns a reader, converting HTML and
 * XHTML to plain text. The content handle is then cleared so later calls reuse that reader, and
 * dispose removes the temporary file. Setters fill in context, owner, container and other fields
 * after construction.
 */
package com.ibm.team.fulltext.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import com.ibm.team.foundation.common.text.XMLConverter;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Assert;

public class ContentInformationArtifact implements IInformationArtifact, IModified {

	private static final String ENCODING_UTF_8 = "UTF-8"; //$NON-NLS-1$

	private static final String ENCODING_ISO_8859_1 = "iso-8859-1"; //$NON-NLS-1$

	private static final String MIME_TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
	private static final String MIME_TEXT_HTML = "text/html"; //$NON-NLS-1$
	static private final String MIME_PLAIN_XHTML = "plain/xhtml"; //$NON-NLS-1$
	static private final String MIME_APPLICATION_XHTML = "application/xhtml+xml"; //$NON-NLS-1$

	/**
	 * isSupported matches the content type by exact, case-sensitive string equality, so a value
	 * such as "text/plain; charset=UTF-8" or "Text/HTML" is rejected.
	 */
	private final static List<String> SUPPORTED_MIME_TYPES = new ArrayList<String>(
			Arrays.asList(new String[] { MIME_TEXT_PLAIN, MIME_TEXT_HTML,
					MIME_APPLICATION_XHTML, MIME_PLAIN_XHTML }));

	private final static String TMP_FILE_PREFIX = "contentArtifact"; //$NON-NLS-1$
	/**
	 * A null suffix makes File.createTempFile use its default ".tmp" suffix.
	 */
	private final static String TMP_FILE_SUFFIX = null;

	private final URIReference fId;
	private UUID fContext;
	private UUID fContainerContext;
	private UUID fOwner;
	/**
	 * Stays null until getContent retrieves the text or setContent supplies a reader.
	 */
	private Reader fContentReader;
	/**
	 * A non-null handle together with a null reader means retrieval is still pending. Both
	 * getContent and setContent clear it.
	 */
	private IContent content;
	private IContentService contentService;
	private String fLanguage;
	private String fMeta;
	private String fName;
	private String fTags;
	private long fModified;
	private URIReference fContainer;
	private File fTmpFile;

	static public boolean isSupported(IContent c) {
		return SUPPORTED_MIME_TYPES.contains(c.getContentType());
	}

	public ContentInformationArtifact(IContentService contentService, URIReference id, String name,
			IContent content) {
		this(contentService, id, name, content, null, null);
	}

	public ContentInformationArtifact(IContentService contentService, URIReference id, String name,
			IContent content, String tags) {
		this(contentService, id, name, content, tags, null);
	}

	public ContentInformationArtifact(IContentService contentService, URIReference id, String name,
			IContent content, String tags, String meta) {
		this(contentService, id, name, content, tags, meta, null);
	}

	public ContentInformationArtifact(IContentService contentService, URIReference id, String name,
			IContent content, String tags, String meta, URIReference container) {
		this(contentService, id, name, content, tags, meta, container, 0L);
	}

	/**
	 * The other constructors delegate here with null tags, meta and container and a modified time
	 * of 0. The ID must not be null. Null content is allowed, and getContent then returns null
	 * unless setContent is called. Language defaults to "en" from Locale.US.
	 */
	public ContentInformationArtifact(IContentService contentService, URIReference id, String name,
			IContent content, String tags, String meta, URIReference container, long modified) {
		Assert.isNotNull(id, "ID must not be null!"); //$NON-NLS-1$
		if (content != null) {
			Assert.isTrue(isSupported(content), NLS
					.bind(Messages.getString("ContentInformationArtifact.ERROR_UNSUPPORTED_MIMETYPE"), //$NON-NLS-1$
							content.getContentType()));
		}
		this.fId = id;
		this.fName = name;
		this.fTags = tags;
		this.fMeta = meta;
		this.fLanguage = Locale.US.getLanguage();
		this.fContainer = container;
		this.fModified = modified;
		this.content = content;
		this.contentService = contentService;
	}

	/**
	 * Returns null for null content. Otherwise it writes the blob to a temporary file marked for
	 * deletion on JVM exit and opens readers over that file.
	 */
	private Reader retrieveContent(IContentService service, IContent content)
			throws IOException, TeamRepositoryException {
		if (content == null) {
			return null;
		}
		this.fTmpFile = File.createTempFile(TMP_FILE_PREFIX, TMP_FILE_SUFFIX);
		this.fTmpFile.deleteOnExit();
		service.retrieveContent(content,
				new BufferedOutputStream(new FileOutputStream(this.fTmpFile)));
		BufferedReader bufferedReader = null;
		String enc = content.getCharacterEncoding();

		// A declared encoding other than UTF-8 that the JVM supports is used directly; for
		// example, "windows-1252" is decoded as such. UTF-8, null, empty or unknown names take the
		// validating branch.
		if (!ENCODING_UTF_8.equals(enc) && enc != null && enc.length() > 0
				&& isSupportedEncoding(enc)) {
			// Supported encoding
			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(this.fTmpFile), enc));
		} else {
			// UTF-8, missing or unsupported encoding: try UTF-8, fall back to ISO-8859-1
			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(this.fTmpFile), Charset.forName(ENCODING_UTF_8).newDecoder()));
			// First pass reads the whole file as UTF-8 only to see whether a
			// CharacterCodingException occurs. That reader is then exhausted, so a new one is
			// always opened.
			boolean unsupported = false;
			// The decoder from newDecoder reports malformed input instead of replacing it, which
			// is what lets an invalid byte sequence raise CharacterCodingException here.
			try {
				while (bufferedReader.readLine() != null) {
					continue;
				}
				bufferedReader.close();
			} catch (CharacterCodingException e) {
				unsupported = true;
			}
			if (unsupported) {
				// ISO-8859-1 maps every byte to a character, so this reader cannot fail while
				// decoding.
				bufferedReader = new BufferedReader(new InputStreamReader(
						new FileInputStream(this.fTmpFile), ENCODING_ISO_8859_1));
			} else {
				// This reader is opened by charset name, which replaces bad input, but the pass
				// above has already shown the bytes are valid UTF-8.
				bufferedReader = new BufferedReader(new InputStreamReader(
						new FileInputStream(this.fTmpFile), ENCODING_UTF_8));
			}
		}

		// Converter for html only
		if (MIME_TEXT_PLAIN.equals(content.getContentType())) {
			// Only text/plain is returned unconverted. HTML and both XHTML types go through the
			// HTML-to-text converter.
			return bufferedReader;
		}
		return XMLConverter.getHTML2TextReader(bufferedReader, new PlainTextHandler());
	}

	/**
	 * Charset.isSupported throws IllegalCharsetNameException for a malformed name. Treating that
	 * as unsupported sends the name to the UTF-8/ISO-8859-1 branch. A null name never reaches this
	 * method.
	 */
	private boolean isSupportedEncoding(String enc) {
		try {
			return Charset.isSupported(enc);
		} catch (IllegalCharsetNameException e) {
			return false;
		}
	}

	/**
	 * Deletes only the temporary file. It does nothing if retrieval never ran.
	 */
	public void dispose() {
		if (this.fTmpFile != null) {
			this.fTmpFile.delete();
		}
	}

	public URIReference getId() {
		return this.fId;
	}

	public UUID getContext() {
		return this.fContext;
	}

	public UUID getContainerContext() {
		return this.fContainerContext;
	}

	public URIReference getContainerId() {
		return this.fContainer;
	}

	/**
	 * Uses double-checked locking, so concurrent callers trigger only one retrieval. If retrieval
	 * fails, the error is logged, the content handle is kept and null is returned, so the next
	 * call tries again.
	 */
	public Reader getContent() {
		if (this.fContentReader == null && this.content != null) {
			synchronized (this) {
				if (this.fContentReader == null && this.content != null) {
					try {
						this.fContentReader = retrieveContent(this.contentService, this.content);
						// Clearing the handle marks retrieval as done, so later calls skip both
						// checks and return the cached reader.
						this.content = null;
					} catch (TeamRepositoryException e) {
						LogFactory.getLog("com.ibm.team.fulltext.service").error(e); //$NON-NLS-1$
					} catch (IOException e) {
						LogFactory.getLog("com.ibm.team.fulltext.service").error(e); //$NON-NLS-1$
					}
				}
			}
		}
		return this.fContentReader;
	}

	public String getLanguage() {
		return this.fLanguage;
	}

	public String getMeta() {
		return this.fMeta;
	}

	public String getName() {
		return this.fName;
	}

	public String getTags() {
		return this.fTags;
	}

	/**
	 * Replaces any pending lazy retrieval. Clearing the handle means getContent returns this
	 * reader without fetching the blob.
	 */
	public void setContent(Reader content) {
		synchronized (this) {
			this.fContentReader = content;
			this.content = null;
		}
	}

	public void setLanguage(String language) {
		this.fLanguage = language;
	}

	public void setMeta(String meta) {
		this.fMeta = meta;
	}

	public void setName(String name) {
		this.fName = name;
	}

	public void setContext(UUID context) {
		this.fContext = context;
	}

	public void setContainerContext(UUID containerContext) {
		this.fContainerContext = containerContext;
	}

	public void setTags(String tags) {
		this.fTags = tags;
	}

	public void setContainer(URIReference container) {
		this.fContainer = container;
	}

	public UUID getOwner() {
		return this.fOwner;
	}

	public void setOwner(UUID owner) {
		this.fOwner = owner;
	}

	/**
	 * This is the time passed to the full constructor, or 0 when one of the shorter constructors
	 * was used.
	 */
	public long modified() {
		return this.fModified;
	}

}
