/*
 * Expands camel-case words into extra tokens. A word of letters and digits that starts with a
 * capital and holds at least two capitals or digits is replaced by a CAMELCASE token with the same
 * text. When expansion is on, it is followed by an ACRONYM token of those capitals and digits, and
 * by one CAMELCASE_PART token for each run measured by the CamelCaseIdentifier state machine. Any
 * other token, and any ArtifactToken whose set lacks EXPAND_CAMELCASE, is queued as it is. The
 * extra tokens keep the original offsets and have position increment 0, so they stack on the
 * CAMELCASE token.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;
import com.ibm.team.fulltext.service.internal.StandardTokenTypes;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.eclipse.core.runtime.Assert;

public class CamelCaseFilter extends SplitTokenFilter {

    /**
     * Counts how many characters of a run have been accepted. consume adds one per valid character
     * and returns false at the first invalid one.
     */
    protected abstract static class Run {

        protected int length;

        public Run() {
            init();
        }

        protected boolean consume(char ch) {
            if (isValid(ch)) {
                length++;
                return true;
            }
            return false;
        }

        protected abstract boolean isValid(char ch);

        protected void init() {
            length = 0;
        }
    }

    /**
     * Measures one camel-case run: a lowercase stretch, a capital followed by lowercase, or a
     * stretch of capitals that stops before the capital that starts the next word.
     */
    static final class CamelCaseIdentifier extends Run {

        private static final int S_INIT = 0;
        private static final int S_LOWER = 1;
        private static final int S_ONE_CAP = 2; // last was a capital letter
        private static final int S_ALL_CAPS = 3;
        private static final int S_EXIT = 4; 
        /**
         * An exit that also gives back the last capital counted, because that capital begins the
         * next word.
         */
        private static final int S_EXIT_MINUS_ONE = 5; 

        private final static int K_INVALID = 0;
        private final static int K_LOWER = 1;
        private final static int K_UPPER = 2;
        private final static int K_OTHER = 3;
        private int fState;

        /**
         * Rows are the states INIT, LOWER, ONE_CAP and ALL_CAPS, and columns are the kinds
         * INVALID, LOWER, UPPER and OTHER. For XMLParser, X, M, L and P lead to ALL_CAPS with
         * length 4. Then a leads to EXIT_MINUS_ONE, so length drops to 3 and the run is XML. The
         * next run starts at P and gives Parser.
         */
        private static final int MATRIX[][] = {          // [state, kind]
            { S_EXIT,        S_LOWER,    S_ONE_CAP,  S_LOWER },
            { S_EXIT,        S_LOWER,    S_EXIT,     S_LOWER },
            { S_EXIT,        S_LOWER,    S_ALL_CAPS, S_LOWER },
            { S_EXIT,  S_EXIT_MINUS_ONE,    S_ALL_CAPS, S_LOWER }
        };

        protected void init() {
            super.init();
            fState = S_INIT;
        }

        protected boolean consume(char ch) {
            int kind = getKind(ch);
            fState = MATRIX[fState][kind];
            switch (fState) {
            case S_ALL_CAPS:
            case S_LOWER:
            case S_ONE_CAP:
                length++;
                return true;
            case S_EXIT:
                return false;
            case S_EXIT_MINUS_ONE:
                length--;
                return false;
            default:
                Assert.isTrue(false);
                return false;
            }
        }

        private int getKind(char ch) {
            if (Character.isUpperCase(ch))
                return K_UPPER;
            if (Character.isLowerCase(ch))
                return K_LOWER;
            // Digits and underscores count as OTHER, which continues a run just as lowercase does.
            // For example, Ab1C splits into Ab1 and C.
            if (Character.isJavaIdentifierPart(ch))
                return K_OTHER;
            return K_INVALID;
        }

        protected boolean isValid(char ch) {
            return Character.isJavaIdentifierPart(ch);
        }
    }

    private final boolean fExpandTokens;

    public CamelCaseFilter(TokenStream stream, boolean expandTokens) {
        super(stream);
        fExpandTokens = expandTokens;
    }

    protected void splitToken(Token token) {
        // does the token make sense to be camel case expanded?
        if (token instanceof ArtifactToken) {
            ArtifactToken artifactToken = (ArtifactToken) token;
            if (!artifactToken.applies(TokenizerTypes.EXPAND_CAMELCASE)) {
                addToQueue(token);
                return;
            }
        }
        String termText = token.termText();
        int length = termText.length();
        String caps = getCaps(termText);
        // Requires a leading capital and at least two capitals or digits. Foo gives caps F and
        // stays a single token, while FooBar gives FB.
        if (caps != null && caps.length() > 1) {
            // Replaces the original token in the stream with the same text and position increment
            // 1. The expansion tokens below point back to it as their parent.
            ArtifactToken camelCaseToken = internalCreateToken(termText, token, 1, StandardTokenTypes.CAMELCASE, null);
            addToQueue(camelCaseToken);
            // An all-capital word such as IBM, or a filter built with expansion off, yields only
            // the CAMELCASE token.
            if (caps.equals(termText) || !fExpandTokens) {
                return;
            }
            // add the caps
            addToQueue(createReplacement(caps, token, StandardTokenTypes.ACRONYM, camelCaseToken));
            int offset = 0;
            while (offset < length) {
                Run run = consumeRun(termText, offset);
                // Guards against a run that accepts no character, which would leave offset
                // unchanged and loop forever.
                if (run.length == 0) 
                    break;
                String camelCaseRun = termText.substring(offset, offset + run.length);
                // A run spanning the whole word would only repeat the CAMELCASE token's text, so
                // it is skipped.
                if (!termText.equals(camelCaseRun)) {
                    addToQueue(createReplacement(camelCaseRun, token, StandardTokenTypes.CAMELCASE_PART, camelCaseToken));
                }

                offset += run.length;
            }
        }
        else {
            addToQueue(token);
        }
    }

    /**
     * Feeds characters from offset into a fresh identifier until it refuses one or the text ends.
     * The caller must pass an offset below text.length().
     */
    private Run consumeRun(String text, int offset) {
        char ch = text.charAt(offset);
        int length = text.length();
        Run run = new CamelCaseIdentifier();
        run.init();
        while (run.consume(ch)) {
            if (offset == length - 1)
                break;
            ch = text.charAt(++offset);
        }
        return run;
    }

    /**
     * Returns null for empty text, for a first character that is not a capital, or for any
     * character that is not a letter or digit, so words with punctuation are never expanded.
     * Otherwise it returns the capitals and digits in order, for example XMLParser gives XMLP.
     */
    private String getCaps(String text) {
        if (text.length() == 0 || !Character.isUpperCase(text.charAt(0)))
            return null;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isLetterOrDigit(ch))
                return null;
            if (Character.isUpperCase(ch) || Character.isDigit(ch))
                buffer.append(ch);
        }
        return buffer.toString();
    }

    private Token createReplacement(String termText, Token token, StandardTokenTypes type, ArtifactToken createdFrom) {
        return internalCreateToken(termText, token, 0, type, createdFrom);
    }

    private ArtifactToken internalCreateToken(String termText, Token token, int increment, StandardTokenTypes type, ArtifactToken createdFrom) {
        if (termText == null)
            return null;
        ArtifactToken newToken = new ArtifactToken(termText, token.startOffset(), token.endOffset(), type.getId(), createdFrom);
        // Increment 1 for the CAMELCASE token, 0 for acronym and part tokens, so the latter occupy
        // the same position.
        newToken.setPositionIncrement(increment);
        return newToken;
    }

}
