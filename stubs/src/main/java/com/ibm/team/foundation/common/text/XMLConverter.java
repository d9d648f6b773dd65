/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common.text;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.html.parser.ParserDelegator;

/**
 * Converts HTML and XHTML to plain text, through the JDK's HTML parser.
 */
public final class XMLConverter {

	private XMLConverter() {
	}

	/**
	 * Reads the whole HTML document, and closes the reader.
	 */
	public static Reader getHTML2TextReader(Reader html, PlainTextHandler handler) throws IOException {
		try (Reader in = html) {
			new ParserDelegator().parse(in, handler, true);
		}
		return new StringReader(handler.getText());
	}
}
