/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.fulltext.service.AbstractLineTokenizer;
import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;

/**
 * A line tokenizer contributed by the stand-in: an issue key such as BUG-123 becomes one token,
 * only lower-cased, and the rest of the line goes on to be split as usual.
 */
public class IssueKeyTokenizer extends AbstractLineTokenizer {

	public static final String TOKEN_TYPE = "<standin.ISSUE_KEY>"; //$NON-NLS-1$

	private static final Pattern ISSUE_KEY = Pattern.compile("[A-Z]+-[0-9]+"); //$NON-NLS-1$

	public void tokenize(Token lineToken) {
		String line = lineToken.termText();
		int offset = lineToken.startOffset();
		int rest = 0;
		Matcher matcher = ISSUE_KEY.matcher(line);
		while (matcher.find()) {
			addText(line.substring(rest, matcher.start()), offset + rest);
			addToQueue(new ArtifactToken(matcher.group(), offset + matcher.start(), offset + matcher.end(), TOKEN_TYPE,
					EnumSet.of(TokenizerTypes.LOWERCASE_TOKENS)));
			rest = matcher.end();
		}
		addText(line.substring(rest), offset + rest);
	}

	private void addText(String text, int start) {
		addToQueue(new ArtifactToken(text, start, start + text.length(), null, EnumSet.allOf(TokenizerTypes.class)));
	}
}
