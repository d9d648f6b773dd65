/*
 * Lucene analyzer that chooses a token pipeline by field name, and lets contributions to the
 * tokenizer extension point take over whole lines whose text matches a contributed regex. The
 * constructor starts an ExtensionRegistryReader with this object as listener. Added and removed
 * extensions keep three concurrent maps in step, all keyed by the pattern string: the contributing
 * element, the ILineTokenizer created on first match, and the compiled Pattern. For _name,
 * _content and the wildcard-aware field, each line is offered to every matching tokenizer and then
 * split on non-alphanumerics, camel-case expanded, lowercased, stop-filtered and stemmed.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.service.ILineTokenizer;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class DelegatingAnalyzer extends Analyzer implements ExtensionRegistryReaderListener<Object> {
    
    /**
     * Field name accepted by tokenStream that selects the content pipeline with wildcard awareness
     * passed on to NonAlphaNumSplitFilter.
     */
    public final static String CONTENT_WILDCARD_AWARE = "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware";

    private final static String TOKENIZER_EXTENSION_POINT = "tokenizer";
    private final static String TOKENIZER_CLASS_ATTRIBUTE = "class";
    private final static String TOKENIZER_PATTERN = "pattern";
    private final static String PATTERN_VALUE = "value";
    
    private final Map<String, IConfigurationElement> fTokenizers = new ConcurrentHashMap<String, IConfigurationElement>();
    /**
     * A tokenizer is created on first match and cached per pattern, so one instance serves every
     * stream this analyzer builds.
     */
    private final Map<String, ILineTokenizer> fResolvedTokenizersCache = new ConcurrentHashMap<String, ILineTokenizer>();
    private final Map<String, Pattern> fPatternCache = new ConcurrentHashMap<String, Pattern>();

    private final Log fLog = LogFactory.getLog("com.ibm.team.fulltext.service");

    public DelegatingAnalyzer() {
        ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>("com.ibm.team.fulltext.service", TOKENIZER_EXTENSION_POINT) {};
        extensionReader.addListener(this);
        extensionReader.start();
    }

    @Override
    public void handleExtensionAdded(IConfigurationElement element, Object descriptor) throws Exception {
        // Each pattern child maps its regex to the contributing element. A later extension with
        // the same pattern value replaces the earlier mapping and its tokenizer.
        IConfigurationElement[] patterns = element.getChildren(TOKENIZER_PATTERN);
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            // A pattern child without a value attribute makes put throw NullPointerException,
            // since ConcurrentHashMap rejects null keys.
            fTokenizers.put(patternValue, element);
            // Drops the cached instance so the next match creates the tokenizer from the new
            // element.
            fResolvedTokenizersCache.remove(patternValue);
            // An invalid regex makes compile throw after the element is already mapped. Lines are
            // only matched against fPatternCache entries, so such an element is never used.
            fPatternCache.put(patternValue, Pattern.compile(patternValue));
        }
    }

    @Override
    public void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
        IConfigurationElement[] patterns = element.getChildren(TOKENIZER_PATTERN);
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            // Removes by pattern string alone, so this also removes a mapping that a later
            // extension contributed for the same pattern.
            fTokenizers.remove(patternValue);
            fResolvedTokenizersCache.remove(patternValue);
            fPatternCache.remove(patternValue);
        }
    }

    @Override
    public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
        // don't care
    }
    
    @Override
    public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
        // don't care       
    }
    
    /**
     * Dispatches on the exact field name. Any other field throws UnsupportedOperationException
     * with the name bound into the message.
     */
    public TokenStream tokenStream(String fieldName, Reader reader) {
        if ("_name".equals(fieldName)) {
            return tokenizeName(reader);
        }
        else if ("_tags".equals(fieldName)) {
            return tokenizeTags(reader);
        }
        else if ("_content".equals(fieldName)) {
            return tokenizeContent(reader);
        }
        else if (CONTENT_WILDCARD_AWARE.equals(fieldName)) {
            return tokenizeContentWildcardAware(reader);
        }
        else if ("_meta".equals(fieldName)) {
            return tokenizeMeta(reader);
        }
        else {
            throw new UnsupportedOperationException(NLS.bind(Messages.getString("DelegatingAnalyzer.ERROR_UNSUPPORTED_FIELD"), fieldName));
        }
    }

    /**
     * _name and _content share the content pipeline without wildcard awareness.
     */
    private TokenStream tokenizeName(Reader reader) {
        return createStandardStreamTokenizer(reader, false);
    }

    private TokenStream tokenizeContent(Reader reader) {
        return createStandardStreamTokenizer(reader, false);
    }

    private TokenStream tokenizeContentWildcardAware(Reader reader) {
        return createStandardStreamTokenizer(reader, true);
    }

    /**
     * Tags skip pattern tokenizers, camel-case expansion and stemming. Lines are only split on
     * non-alphanumerics, lowercased and stop-filtered.
     */
    private TokenStream tokenizeTags(Reader reader) {
        SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        NonAlphaNumSplitFilter nonLetterSplitFilter = new NonAlphaNumSplitFilter(lineTokenizer);
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(nonLetterSplitFilter);
        StopFilter stopFilter = new StopFilter(lowerCaseFilter);
        return stopFilter;
    }

    private TokenStream tokenizeMeta(Reader reader) {
        return new QuoteAnalyzer().tokenStream("_meta", reader);
    }

    private TokenStream createStandardStreamTokenizer(Reader reader, boolean wildcardAware) {
        SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        // A live view of the map, so registry changes made after this stream is built still affect
        // which patterns its lines are matched against.
        final Set<Map.Entry<String, Pattern>> patternEntries = fPatternCache.entrySet();
        SplitTokenFilter delegatingPatternTokenizer = new SplitTokenFilter(lineTokenizer) {

            @Override
            protected void splitToken(Token lineToken) {
                String lineStr = lineToken.termText();
                boolean hasMatchingTokenizer = false;
                // Every matching pattern runs, not just the first, so a line matched by two
                // patterns yields tokens from both tokenizers.
                for (Iterator iterator = patternEntries.iterator(); iterator.hasNext();) {
                    Map.Entry<String, Pattern> patternEntry = (Map.Entry<String, Pattern>) iterator.next();
                    try {
                        String patternValue = patternEntry.getKey();
                        Pattern pattern = patternEntry.getValue();
                        Matcher matcher = pattern.matcher(lineStr);
                        if (matcher.find()) {
                            ILineTokenizer tokenizer = fResolvedTokenizersCache.get(patternValue);
                            if (tokenizer == null) {
                                IConfigurationElement configElement = fTokenizers.get(patternValue);
                                // The element's class attribute names the ILineTokenizer
                                // implementation to instantiate.
                                tokenizer = (ILineTokenizer) configElement.createExecutableExtension(TOKENIZER_CLASS_ATTRIBUTE);
                                fResolvedTokenizersCache.put(patternValue, tokenizer);
                            }
                            if (tokenizer != null) {
                                tokenizer.tokenize(lineToken);
                                Token t = null;
                                // Drains the tokenizer's queue completely before the next pattern,
                                // so tokens stay grouped by pattern and none are left over for the
                                // next line.
                                while ((t = tokenizer.next()) != null) {
                                    addToQueue(t);
                                }
                                // Set only after a tokenizer has run. A load or read failure is
                                // logged, and if no other pattern succeeds the whole line still
                                // goes on.
                                hasMatchingTokenizer = true;
                            }
                        }
                    }
                    catch (CoreException e) {
                        fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_LOADING_TOKENIZER"), e); //$NON-NLS-1$
                    }
                    catch (IOException e) {
                        fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_READING_TEXT_FROM_TOKENIZER"), e); //$NON-NLS-1$
                    }
                }
                // With no tokenizer run, the line token itself continues to the split filter.
                if (!hasMatchingTokenizer)
                    addToQueue(lineToken);
            }
        };
        // Order matters: camel-case expansion runs before lowercasing because getCaps and the
        // state machine need the capitals, and stop filtering and stemming come after lowercasing.
        NonAlphaNumSplitFilter nonLetterSplitFilter = new NonAlphaNumSplitFilter(delegatingPatternTokenizer, wildcardAware);
        // true turns on the acronym and part tokens.
        CamelCaseFilter camelCaseFilter = new CamelCaseFilter(nonLetterSplitFilter, true);
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(camelCaseFilter);
        StopFilter stopFilter = new StopFilter(lowerCaseFilter);
        PorterStemFilter porterStemFilter = new PorterStemFilter(stopFilter);
        return porterStemFilter;
    }

}
