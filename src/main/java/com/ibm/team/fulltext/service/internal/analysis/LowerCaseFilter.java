/*
 * Lowercases each token's text in place. ArtifactTokens whose set lacks LOWERCASE_TOKENS pass
 * through untouched, and a null from the input ends the stream.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Normalizes token text to lower case.
 * 
 */
public final class LowerCaseFilter extends TokenFilter {

    public LowerCaseFilter(TokenStream in) {
        super(in);
    }

    public final Token next() throws IOException {
        Token t = input.next();
        if (t == null)
            return null;
        if (t instanceof ArtifactToken) {
            ArtifactToken artifactToken = (ArtifactToken) t;
            if (!artifactToken.applies(TokenizerTypes.LOWERCASE_TOKENS))
                return t;
        }
        // toLowerCase uses the default locale, so the result can vary by locale, for example for
        // the Turkish dotted i.
        t.setTermText(t.termText().toLowerCase());
        return t;
    }

}
