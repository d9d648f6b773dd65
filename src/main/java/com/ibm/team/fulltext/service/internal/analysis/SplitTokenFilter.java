/*
 * Subclasses turn each incoming token into zero or more tokens through splitToken, which puts them
 * on a queue via addToQueue. next() hands out queued tokens first-in first-out and pulls a new
 * input token only once the queue is empty.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Filter that splits tokens. This class must be subclassed.
 */
public abstract class SplitTokenFilter extends TokenFilter {
	
	private final LinkedList<Token> fTokenQueue= new LinkedList<Token>();
	
	protected SplitTokenFilter(TokenStream input) {
		super(input);
	}
	
	@Override
	public Token next() throws IOException {
		// Loops because splitToken may queue nothing, for example when every piece is too short,
		// so input is read until a token appears or input ends.
		while (fTokenQueue.isEmpty()) {
			Token token= input.next();
			if (token == null)
				return null;
			splitToken(token);
		}
		return fTokenQueue.removeFirst();
	}

	protected abstract void splitToken(Token token) throws IOException;

	protected void addToQueue(Token token) {
		// Null tokens and tokens with empty text are never queued.
		if (token != null && token.termText().length() > 0)
			fTokenQueue.add(token);
	}
}
