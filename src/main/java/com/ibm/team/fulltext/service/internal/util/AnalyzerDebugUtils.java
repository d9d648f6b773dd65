/*
 * Prints diagnostics for Lucene text analysis and search to standard output. Each kind is switched
 * by a boolean flag that is read once, at class load, from a system property or a platform debug
 * option. Token printing runs the analyzer over the reader through getTokens. It then prints each
 * token with its running position. The recursive print renders a BooleanQuery as an indented tree
 * and builds the whole text before a single println. IOExceptions while tokenizing or explaining
 * are swallowed, so output may stop partway.
 */
package com.ibm.team.fulltext.service.internal.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.eclipse.core.runtime.Platform;

/**
 * Utility functions for printing diagnostic information about the result from
 * a text analyzer.
 */
public class AnalyzerDebugUtils {
	private static final String SHOW_INDEX_TOKENS_ID= "/debug/showIndexTokens"; //$NON-NLS-1$
	/**
	 * The flag is true only when the option equals "true" exactly, case-sensitive. A missing or
	 * other value leaves it false. It is fixed at class initialization, so a property set later
	 * has no effect.
	 */
	public static final boolean SHOW_INDEX_TOKENS= Boolean.toString(true).equals(getDebugOption("com.ibm.team.fulltext.service" + SHOW_INDEX_TOKENS_ID)); //$NON-NLS-1$

	private static final String SHOW_QUERY_ID= "/debug/showQuery"; //$NON-NLS-1$
	public static final boolean SHOW_QUERY= Boolean.toString(true).equals(getDebugOption("com.ibm.team.fulltext.service" + SHOW_QUERY_ID)); //$NON-NLS-1$

	private static final String SHOW_RESULT_EXPLANATION_ID= "/debug/showResultExplanation"; //$NON-NLS-1$
	public static final boolean SHOW_RESULT_EXPLANATION= Boolean.toString(true).equals(getDebugOption("com.ibm.team.fulltext.service" + SHOW_RESULT_EXPLANATION_ID)); //$NON-NLS-1$

	public static void printTokens(Analyzer analyzer, Reader text) {
		printTokens(analyzer, text, "ignore"); //$NON-NLS-1$
	}

	public static void printTokens(Analyzer analyzer, Reader text, String field) {
		if (! SHOW_INDEX_TOKENS) {
			return;
		}

		System.out.println();
		System.out.println();
		System.out.println(field);
		try {
			Token[] tokens= getTokens(analyzer, text, field);

			int position= 0;
			for (Token token : tokens) {
				System.out.println();
				// The position is the running sum of increments, so a token with increment 0
				// shares the previous position. For example, increments 1, 0, 2 print positions 1,
				// 1, 3.
				position+= token.getPositionIncrement();
				System.out.print(position + ": "); //$NON-NLS-1$
				System.out.print("[" + token.termText() + ":" + token.startOffset() +" -> " + token.endOffset() +": " + token.type() +"]" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		} catch (IOException e) {
		}
	}

	public static void printQuery(Query query) {
		if (! SHOW_QUERY) {
			return;
		}

		System.out.println(query.toString());
	}

	public static void printExplanation(Searcher searcher, Query query, Hits hits, int number) {
		if (! SHOW_RESULT_EXPLANATION) {
			return;
		}

		try {
			// Only the first min(hits.length(), number) hits are explained. A number of zero or
			// less prints nothing.
			for (int i= 0; i < Math.min(hits.length(), number); ++i) {
				Explanation explanation= searcher.explain(query, hits.id(i));
				System.out.println(explanation.toString());
			}
		} catch (IOException e) {
		}
	}

	private static Token[] getTokens(Analyzer analyzer, Reader text, String field) throws IOException {
		TokenStream stream= analyzer.tokenStream(field, text);
		List<Token> tokens= new ArrayList<Token>();
		// Pulls tokens until next() returns null, which marks the end of the stream.
		for (Token token= stream.next(); token != null; token= stream.next()) {
			tokens.add(token);
		}
		return tokens.toArray(new Token[tokens.size()]);
	}

	/**
	 * Renders from indent level 0 into one builder, then prints it in a single call.
	 */
	public static void print(BooleanQuery booleans, IndexReader reader) {
		StringBuilder builder= new StringBuilder();
		print(booleans, builder, 0);
		System.out.println(builder.toString());
	}

	private static void print(BooleanQuery booleans, StringBuilder builder, int indent) {
		// The group is wrapped in parentheses only when it has a non-default boost or a
		// minimum-should-match above zero.
		boolean printParenthesis= (booleans.getBoost() != 1) || ((booleans.getMinimumNumberShouldMatch() > 0));

		if (printParenthesis) {
			appendIndent(builder, indent);
			builder.append("(\n"); //$NON-NLS-1$
			appendIndent(builder, indent);
		}

		BooleanClause[] clauses= booleans.getClauses();
		for (BooleanClause clause : clauses) {
			appendIndent(builder, indent);
			// Clauses that are neither prohibited nor required get no marker.
			if (clause.isProhibited()) {
				builder.append("[-]"); //$NON-NLS-1$
			} else if (clause.isRequired()) {
				builder.append("[+]"); //$NON-NLS-1$
			}

			Query clauseQuery= clause.getQuery();
			if (clauseQuery instanceof BooleanQuery) {
				builder.append("(\n"); //$NON-NLS-1$
				// The nested group is printed one level deeper. The closing newline and
				// parenthesis are then added here at this clause's own indent.
				print((BooleanQuery) clauseQuery, builder, indent + 1);
				builder.append("\n"); //$NON-NLS-1$
				appendIndent(builder, indent);
				builder.append(")\n"); //$NON-NLS-1$
			} else {
				builder.append(clauseQuery.toString());
				// A line of its own, as a nested query has: the caller ends the last one.
				if (clause != clauses[clauses.length - 1]) {
					builder.append("\n"); //$NON-NLS-1$
				}
			}
		}

		if (printParenthesis) {
			builder.append("\n"); //$NON-NLS-1$
			appendIndent(builder, indent);
			builder.append(")"); //$NON-NLS-1$
		}
	}

	private static void appendIndent(StringBuilder builder, int indent) {
		for (int i= 0; i < indent; ++i) {
			// Each indent level adds three spaces.
			builder.append("   "); //$NON-NLS-1$
		}
	}

	// A system property (with '/' replaced by '.') overrides the platform debug option
	private static String getDebugOption(String option) {
		// For example, "com.ibm.team.fulltext.service/debug/showQuery" is looked up as the
		// property "com.ibm.team.fulltext.service.debug.showQuery".
		String key= option.replace('/', '.');
		String val= System.getProperty(key);
		if (val != null) {
			return val;
		}
		// Used only when the property is unset. A null result here leaves the matching flag false.
		return Platform.getDebugOption(option);
	}
}
