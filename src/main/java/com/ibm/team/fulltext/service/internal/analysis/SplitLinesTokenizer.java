/*
 * Reads the input in 1024-character chunks and returns each run of characters between line breaks
 * (\n or \r) as one token, with offsets counted from the start of the reader. Blank lines and \r\n
 * pairs yield no token, because a break with an empty buffer is skipped. fOffset, fBufferIndex and
 * fDataLen carry the read position from one call of next() to the next.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Specialized Tokenizer that splits input into lines.
 */
public class SplitLinesTokenizer extends Tokenizer {

	private final StringBuilder fBuffer= new StringBuilder();

	private static final int IO_BUFFER_SIZE= 1024;
	private final char[] fIoBuffer= new char[IO_BUFFER_SIZE];

	private int fOffset;
	private int fBufferIndex;
	private int fDataLen;

	public SplitLinesTokenizer(Reader input) {
		super(input);
	}

	@Override
	public final Token next() throws IOException {
		int start= fOffset;
		fBuffer.setLength(0);
		while (true) {
			// fOffset is advanced for each character, so start = fOffset - 1 is that character's
			// index: for "ab\ncd" the first call returns "ab" at 0..2 and the second returns "cd"
			// at 3..5.
			fOffset++;
			if (fBufferIndex >= fDataLen) {
				fDataLen= input.read(fIoBuffer);
				fBufferIndex= 0;
			}
			// At end of input a pending line is still returned, and only an empty buffer ends the
			// stream with null.
			if (fDataLen == -1) {
				if (fBuffer.length() > 0)
					break;
				else
					return null;
			}

			char c= fIoBuffer[fBufferIndex++];
			if (isTokenChar(c)) {
				if (fBuffer.length() == 0)
					start= fOffset - 1;
				fBuffer.append(c);
			} else if (fBuffer.length() > 0)
				break;
		}

		return new Token(fBuffer.toString(), start, start + fBuffer.length());
	}

	/**
	 * @param c
	 *            char to be investigated
	 * @return true if c is not a line break
	 */
	private boolean isTokenChar(char c) {
		if (c == '\n' || c == '\r') {
			return false;
		} else {
			return true;
		}
	}
}
