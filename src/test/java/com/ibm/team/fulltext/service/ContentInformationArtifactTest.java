/*
 * Tests an artifact whose text comes from stored bytes with a content type and encoding. HTML is
 * indexed by its text only, and plain text is decoded with the declared encoding or, without one,
 * read as ISO-8859-1. An unsupported type fails at construction, and dispose deletes the temp file
 * that holds the content.
 */
package com.ibm.team.fulltext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.foundation.common.URIReference;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.AssertionFailedException;
import org.junit.Test;

import standin.ServerTestCase;

public class ContentInformationArtifactTest extends ServerTestCase {

	/**
	 * Every artifact built here uses its id as URI, name and details, with type "page", and stores
	 * the bytes with the content service before constructing.
	 */
	private ContentInformationArtifact artifact(String id, byte[] data, String contentType, String encoding) {
		return new ContentInformationArtifact(server.contents, new URIReference(id, id, "page", URI.create(id)), id,
				server.contents.store(data, contentType, encoding));
	}

	private String content(byte[] data, String contentType, String encoding) throws IOException {
		StringBuilder text = new StringBuilder();
		Reader reader = artifact("itemOid/page/x", data, contentType, encoding).getContent();
		// Reads one char at a time until -1, so the result is exactly the decoded text.
		for (int c = reader.read(); c != -1; c = reader.read())
			text.append((char) c);
		return text.toString();
	}

	@Test
	public void htmlContentIsIndexedAsText() throws Exception {
		byte[] html = "<html><body><p>Hello <b>wonderful</b> world</p><div class=\"zebra\"></div></body></html>".getBytes(StandardCharsets.UTF_8);
		fts.index(Arrays.asList(artifact("itemOid/page/1", html, "text/html", null)), false);
		assertEquals(Arrays.asList("itemOid/page/1"), uris(fts.find("wonderful", null, null, null)));
		// The word appears only inside a tag attribute, so zero hits shows that attribute values
		// are not indexed.
		assertEquals(0, fts.find("zebra", null, null, null).length);
	}

	@Test
	public void contentIsReadByTypeAndEncoding() throws Exception {
		// Markup in text/plain content is returned as is, not stripped.
		assertEquals("a <b>c</b>", content("a <b>c</b>".getBytes(StandardCharsets.UTF_8), "text/plain", null));
		byte[] latin1 = "café".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("café", content(latin1, "text/plain", "ISO-8859-1"));
		assertEquals("café", content("café".getBytes(StandardCharsets.UTF_8), "text/plain", "UTF-8"));
		// not UTF-8 and no encoding declared: read as ISO-8859-1
		assertEquals("café", content(latin1, "text/plain", null));
		// Constructing the artifact is what fails, before any content is read; the check is on the
		// message text.
		try {
			artifact("itemOid/page/2", new byte[0], "application/pdf", null);
			fail();
		} catch (AssertionFailedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("application/pdf is not supported"));
		}
	}

	@Test
	public void disposeRemovesTheTempFile() throws Exception {
		// The nanoTime suffix makes the bytes unique, so the scan below matches only this test's
		// file.
		byte[] data = ("temp " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		ContentInformationArtifact artifact = artifact("itemOid/page/3", data, "text/plain", null);
		artifact.getContent();
		File temp = null;
		// The file is looked for only after getContent, by its name prefix and by holding exactly
		// these bytes.
		for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("contentArtifact")))
			if (Arrays.equals(data, Files.readAllBytes(file.toPath())))
				temp = file;
		assertTrue(temp.exists());
		artifact.dispose();
		assertFalse(temp.exists());
	}
}
