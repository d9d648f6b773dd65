package com.ibm.team.fulltext.service;

import java.io.IOException;

import org.apache.lucene.analysis.Token;

/**
 * Tokenparser for lines in a content field of an IArtifact.
 * 
 */
public interface ILineTokenizer {

    /**
     * Callers read tokens until this returns null.
     */
    public ArtifactToken next() throws IOException;

    /**
     * Receives one whole line before its tokens are read through next().
     */
    public void tokenize(Token lineToken) throws IOException;

}
