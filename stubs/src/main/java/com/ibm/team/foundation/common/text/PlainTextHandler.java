/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common.text;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Collects the plain text of an HTML document: its text, with a line break where a block ends.
 * Script and style bodies are left out.
 */
public class PlainTextHandler extends HTMLEditorKit.ParserCallback {

	private final StringBuilder fText = new StringBuilder();
	private int fSkipDepth;

	@Override
	public void handleText(char[] data, int pos) {
		if (fSkipDepth == 0)
			fText.append(data);
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE)
			fSkipDepth++;
		else if (tag.breaksFlow())
			newLine();
	}

	@Override
	public void handleEndTag(HTML.Tag tag, int pos) {
		if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE)
			fSkipDepth--;
		else if (tag.breaksFlow())
			newLine();
	}

	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		if (tag.breaksFlow())
			newLine();
	}

	private void newLine() {
		if (fText.length() > 0 && fText.charAt(fText.length() - 1) != '\n')
			fText.append('\n');
	}

	public String getText() {
		return fText.toString();
	}
}
