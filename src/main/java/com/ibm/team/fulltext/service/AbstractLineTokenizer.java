/*
 * Queues tokens from a line tokenizer: addToQueue appends non-null tokens with non-empty text, and
 * next() removes them in insertion order, returning null once empty.
 */
package com.ibm.team.fulltext.service;

import java.util.LinkedList;

public abstract class AbstractLineTokenizer implements ILineTokenizer {

    private final LinkedList<ArtifactToken> fTokenQueue = new LinkedList<ArtifactToken>();

    public ArtifactToken next() {
        if (!fTokenQueue.isEmpty())
            return fTokenQueue.removeFirst();
        return null;
    }

    protected void addToQueue(ArtifactToken token) {
        if (token != null && token.termText().length() > 0)
            fTokenQueue.add(token);
    }

}
