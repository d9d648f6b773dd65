/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.jfs.indexing.common;

import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Analyzes Chinese, Japanese and Korean text; hands on to Lucene's CJKAnalyzer.
 */
public class JFSCJKAnalyzer extends Analyzer {

	private final CJKAnalyzer fAnalyzer;

	public JFSCJKAnalyzer(Version version, Set<String> stopWords) {
		fAnalyzer = new CJKAnalyzer(version, stopWords.toArray(new String[stopWords.size()]));
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return fAnalyzer.tokenStream(fieldName, reader);
	}
}
