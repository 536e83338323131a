/*
 * Tokenizer over a refillable char buffer that treats line comments and block comments as
 * whitespace. skipWhitespace runs before each peek, consume and value check, calls skipComment
 * when it meets a slash, and writes the index where the next token starts into position. Comment
 * searches may load more input through ensureAvailable and refillBuffer, and an index of -1 means
 * the input has run out.
 */
package unnamed;

/**
 * Lexer that *also* skips block comments and line comments that start with `//`.
 */
public final class CommentSkippingLexer extends BufferedLexer {
    public CommentSkippingLexer(LexerConfig config, char[] source) {
        super(config, source);
    }

    @Override
    public byte peekNextToken() {
        loadBuffer();
        CharArraySequence source = getSource();
        int i = skipWhitespace();
        if (i >= source.length() || i == -1) {
            // Token class 10 is returned when only whitespace or comments remain.
            return 10;
        }
        // Peeking stores the skipped index but does not move past the character.
        position = i;
        return TokenClasses.of(source.charAt(i));
    }

    @Override
    public int skipWhitespace() {
        int s = position;
        while (true) {
            // Checks s against the buffer, loading more if needed; -1 ends the scan.
            s = ensureAvailable(s);
            if (s == -1) {
                break;
            }
            char c = getSource().charAt(s);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                ++s;
                continue;
            } else if (c == '/' && s + 1 < getSource().length()) {
                ValuePair<Integer, Boolean> x = skipComment(s);
                s = x.getFirst();
                // A lone slash is not a comment, so the scan stops on it as a token.
                if (!x.getSecond()) {
                    break;
                }
            } else {
                break;
            }
        }
        position = s;
        return s;
    }

    /**
     * Returns the index just past the comment with true, or cur with false when the slash does not
     * start a comment.
     */
    public final ValuePair<Integer, Boolean> skipComment(int cur) {
        var s = cur + 2;
        var next = getSource().charAt(cur + 1);
        if (next == '*') { // block comment
            boolean hadStar = false;
            while (s != -1) {
                // Searches for the closing pair from just past the opening one.
                var endIdx = StringSearch.indexOfString(getSource(), "*/", s, false, 4, null);
                var endFound = endIdx != -1;
                if (endFound) {
                    // If possible, do not refill buffer.
                    return PairFactory.create(endIdx + 2, true);
                }
                // If a candidate for end index was found, but was not one, keep it.
                if (getSource().charAt(getSource().length() - 1) == '*') {
                    // Refills while keeping the trailing star, so a closing pair split across two
                    // buffers is still found; a second such refill ends the loop with an error.
                    s = refillBuffer(getSource().length() - 1);
                    if (hadStar) {
                        break;
                    }
                    hadStar = true;
                } else {
                    // Loads more input; -1 ends the loop.
                    s = ensureAvailable(getSource().length());
                }
            }
            // Reaching the end of input inside a block comment is an error.
            position = getSource().length();
            LexerBase.failWithDefaults(this, "Expected end of the block comment: \"*/\", but had EOF instead", 0, null, 6, null);
            UnreachableCode.signal();
            return null; // unreachable statement
        } else if (next == '/') { // line comment
            while (s != -1) {
                var nextNewline = StringSearch.indexOfChar(getSource(), '\n', s, false, 4, null);
                if (nextNewline == -1) {
                    s = ensureAvailable(getSource().length());
                } else {
                    // The returned index is just past the newline.
                    return PairFactory.create(nextNewline + 1, true);
                }
            }
            // -1 means the input ended inside the line comment.
            return PairFactory.create(-1, true);
        } else {
            return PairFactory.create(cur, false);
        }
    }

    public final int refillBuffer(int s) {
        // More than minRemaining characters remain after s, so nothing is loaded.
        if (getSource().length() - s > minRemaining) {
            return s;
        }
        position = s;
        loadBuffer();
        // Returns 0 only when the load left position at 0 in a non-empty source; otherwise it
        // returns -1.
        if (position == 0 && getSource().length() != 0) {
            return 0;
        }
        return -1;
    }

    @Override
    public void consumeExpected(char c) {
        loadBuffer();
        CharArraySequence source = getSource();
        int i = skipWhitespace();
        char char1;
        if (i >= source.length() || i == -1) {
            // Reaching the end before the expected character is an error.
            position = -1;
            failExpected(c);
        }
        char1 = source.charAt(i);
        // Moves past the character before comparing, so position has advanced even when it does
        // not match.
        position = i + 1;
        if (char1 == c) return;
        failExpected(c);
    }

    @Override
    public boolean canConsumeValue() {
        loadBuffer();
        int i = skipWhitespace();
        if (i >= getSource().length() || i == -1) {
            return false;
        }
        return isValueStart(getSource().charAt(i));
    }

    @Override
    public byte consumeNextToken() {
        loadBuffer();
        CharArraySequence source = getSource();
        int i = skipWhitespace();
        if (i >= source.length() || i == -1) {
            return 10;
        }
        // Unlike peekNextToken, this moves past the token's first character.
        position = i + 1;
        return TokenClasses.of(source.charAt(i));
    }
}
