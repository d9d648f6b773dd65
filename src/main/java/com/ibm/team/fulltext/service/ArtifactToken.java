/*
 * Lucene token that also carries the set of analysis steps allowed to change it and, optionally,
 * the token it was derived from. CamelCaseFilter and LowerCaseFilter check applies before
 * transforming it, and TokenGroup.getSubGroup uses getCreatedFrom to find the tokens derived from
 * a given parent.
 */
package com.ibm.team.fulltext.service;

import com.ibm.team.fulltext.service.internal.StandardTokenTypes;

import java.util.EnumSet;

import org.apache.lucene.analysis.Token;
import org.eclipse.core.runtime.Assert;

public class ArtifactToken extends Token {

    /**
     * Used by the constructors that take no set: the two split types are absent and the other four
     * apply. Every such token shares this one static set.
     */
    private static final EnumSet<TokenizerTypes> DEFAULT_TOKENIZER = EnumSet.of(TokenizerTypes.EXPAND_CAMELCASE, TokenizerTypes.LOWERCASE_TOKENS,
        TokenizerTypes.FILTER_STOP_WORDS, TokenizerTypes.PORTER_STEM_WORDS);

    private final EnumSet<TokenizerTypes> fTokenizers;

    private final Token fCreatedFrom;

    public ArtifactToken(String text, int start, int end, String type) {
        this(text, start, end, type, DEFAULT_TOKENIZER, null);
    }

    public ArtifactToken(String text, int start, int end, String type, Token createdFrom) {
        this(text, start, end, type, DEFAULT_TOKENIZER, createdFrom);
    }

    public ArtifactToken(String text, int start, int end, String type, EnumSet<TokenizerTypes> tokenizers) {
        this(text, start, end, type, tokenizers, null);
    }

    public ArtifactToken(String text, int start, int end, String type, EnumSet<TokenizerTypes> tokenizers, Token createdFrom) {
        // A null type becomes the WORD id, and null text or a null set fails the asserts. The set
        // is stored as passed, not copied.
        super(text, start, end, type != null ? type : StandardTokenTypes.WORD.getId());
        Assert.isNotNull(text, "The text of the token must not be null!"); //$NON-NLS-1$
        Assert.isNotNull(tokenizers);
        fTokenizers = tokenizers;
        fCreatedFrom = createdFrom;
    }

    public Token getCreatedFrom() {
        return fCreatedFrom;
    }

    public boolean applies(TokenizerTypes tokenizer) {
        return fTokenizers.contains(tokenizer);
    }

    /**
     * Keeps the type and tokenizer set but leaves createdFrom null, so a clone has no parent link.
     */
    public ArtifactToken clone(String text, int start, int end) {
        return new ArtifactToken(text, start, end, type(), fTokenizers);
    }

}
