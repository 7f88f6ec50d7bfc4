package com.webengage.sdk.android.actions.rules.k;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a rule expression into string tokens. In preTokenized mode it computes all offset pairs
 * up front; otherwise it scans one token per next().
 */
class f implements Iterator<String> {
    // trimmed expression text
    private String expression = null;
    // index into the boundary list
    private int boundaryIndex = 0;
    // character currently being examined
    private char currentChar = 0;
    // last token returned in pre-tokenized mode
    private String lastToken = "";
    // length of the expression
    private int length = 0;
    // scan position
    private int position = 0;
    // start of the segment being searched for operators
    private int segmentStart = 0;
    // start/end offset pairs of the pre-computed tokens
    private List<Integer> boundaries;
    // whether the expression is split up front by operators
    private boolean preTokenized = false;

    public f(String expression, boolean preTokenized) {
        this.expression = expression.trim();
        this.length = this.expression.length();
        this.boundaries = new ArrayList<Integer>();
        this.preTokenized = preTokenized;
        // In pre-tokenized mode every boundary is computed here, so hasNext and next only walk boundaries.
        if(preTokenized) splitAtOperators();
    }

    /**
     * Returns the next character as an int, or -1 past the end. Since -1 never equals a char,
     * lookahead tests fail at the end.
     */
    private int peekNext(int index) {
        return index + 1 < this.expression.length() ? this.expression.charAt(index + 1) : -1;
    }

    // Splits the expression at the longest operator found in each segment outside quotes
    private void splitAtOperators() {
        StringBuilder opreatorStr = new StringBuilder();
        int quoteCount = -1;
        boolean isQuoteStarted = false;
        this.segmentStart = 0;
        while (segmentStart < expression.length()) {
            opreatorStr.setLength(0);
            this.position = this.segmentStart;
            int lastOperatorStart = -1;
            int lastoperatorStrLength = 0;
            while (position < expression.length()) {
                this.currentChar = this.expression.charAt(position);
                opreatorStr.append(this.currentChar);
                // A closing quote ends the quoted run only when quoteCount is -1. This check must
                // run before the escape reset below.
                if (currentChar == '"' && quoteCount == -1 && isQuoteStarted) {
                    isQuoteStarted = false;
                    this.segmentStart = position;
                    break;
                }
                // A quote after an odd run of backslashes is escaped and only resets the count.
                if (currentChar == '"' && quoteCount == 1) {
                    quoteCount = -1;
                } else if ((opreatorStr.toString()).equals("\"") && quoteCount == -1 && !isQuoteStarted) {
                    isQuoteStarted = true;

                } else if (this.currentChar == '\\' && isQuoteStarted) {
                    // Each backslash flips the sign, so after two backslashes the count is back at
                    // -1 and the next quote closes the run.
                    quoteCount = quoteCount * (-1);
                } else {
                    if (!isQuoteStarted) {
                        String tstr = opreatorStr.toString();
                        // Each prefix starting at segmentStart that c.a().e accepts overwrites the previous
                        // match, so the last accepted prefix in the segment is kept.
                        if (c.a().e(tstr)) {
                            lastOperatorStart = position;
                            lastoperatorStrLength = opreatorStr.length();
                        }
                    }
                }

                position++;
            }

            // The match always begins at segmentStart, because the accumulated text starts there. For
            // example, with boundaries ending at 2 and a two-character match at 4..5, [2,4] is added for
            // the text between, then [4,6] for the match.
            if (lastOperatorStart != -1) {
                if(boundaries.size() == 0){
                    boundaries.add(0);
                    boundaries.add(lastOperatorStart - lastoperatorStrLength + 1);
                }

                if(boundaries.size() > 0){
                    if(boundaries.get(boundaries.size() - 1) != lastOperatorStart - lastoperatorStrLength + 1){
                        boundaries.add(boundaries.get(boundaries.size() - 1));
                        boundaries.add(lastOperatorStart - lastoperatorStrLength + 1);
                    }
                }

                boundaries.add(lastOperatorStart - lastoperatorStrLength + 1);
                boundaries.add(lastOperatorStart + 1);
                // After the segmentStart++ below, scanning resumes just past the match.
                segmentStart = lastOperatorStart;
            }
            segmentStart++;
        }
        // With no match, the whole expression is the single token [0,length]. Otherwise, text after the
        // last match becomes a final pair ending at length.
        if(boundaries.size() == 0){
            boundaries.add(0);
            boundaries.add(length);
        }

        if(boundaries.size() > 0){
            if(boundaries.get(boundaries.size() - 1) != length){
                boundaries.add(boundaries.get(boundaries.size() - 1));
                boundaries.add(length);
            }
        }
    }

    @Override
    public boolean hasNext() {
        // Pre-tokenized mode is exhausted when boundaryIndex passes the end of boundaries; scanning
        // mode is exhausted when position reaches the end of the text.
        return preTokenized
                ? (boundaryIndex >= boundaries.size() ? false : true)
                : (position >= expression.length() ? false : true);
    }

    @Override
    public String next() {
        if(preTokenized){
            // Arguments evaluate left to right, so the first boundaryIndex++ reads the start
            // offset and the second the end. boundaryIndex advances by 2 per token.
            return (lastToken = expression.substring(boundaries.get(boundaryIndex++), boundaries.get(boundaryIndex++)));
        }

        return b();
    }

    int b(int start) {
        // Returns the next non-space character after start, or -1 if only spaces follow.
        for (int index = start + 1; index < expression.length(); index++) {
            if (expression.charAt(index) != ' ') {
                return expression.charAt(index);
            }
        }
        return -1;
    }

    @Override
    public void remove() {
    }


    // Scans the next token starting at the current position
    public String b() {

        StringBuilder token = new StringBuilder();

        boolean decimalAdded = false;
        boolean isPrevCharBackSlash = false;
        boolean inQuote = false;

        // Spaces and characters inside a quoted literal fall through to the position++ at the loop
        // end. Every other branch returns with position already past the token.
        while (position < expression.length()) {
            this.currentChar = expression.charAt(position);
            if (inQuote) {
                if (isPrevCharBackSlash) {
                    // character following a backslash inside a quoted literal
                    isPrevCharBackSlash = false;
                    switch (currentChar) {
                        case 'b':
                            token.append('\b');
                            break;
                        case 'f':
                            token.append('\f');
                            break;
                        case 'n':
                            token.append('\n');
                            break;
                        case 'r':
                            token.append('\r');
                            break;
                        case 't':
                            token.append('\t');
                            break;
                        default:
                            token.append(currentChar);
                    }
                } else if (currentChar == '\\') {
                    isPrevCharBackSlash = true;
                } else {
                    // The returned literal keeps both quotes with escapes decoded, so "a\tb" in
                    // the text yields a quote, a, a tab, b and a quote.
                    token.append(currentChar);
                    if (currentChar == '"') {
                        position++;
                        return token.toString();
                    }
                }
            } else if (Character.isJavaIdentifierStart(this.currentChar)) {
                // Identifiers follow Java rules, so user_id2 is one token and a following dot is
                // not part of it.
                while (position < expression.length() && Character.isJavaIdentifierPart(this.currentChar = expression.charAt(position))) {
                    token.append(currentChar);
                    position++;
                }
                return token.toString();
            } else {
                switch (currentChar) {
                    case ' ':
                        break;

                    case '"':
                        token.append(currentChar);
                        inQuote = true;
                        break;

                    case '(':
                    case ')':
                    case ',':
                    case '*':
                    case '%':
                    case '/':
                    case '[':
                    case ']':
                    case '~':
                    case '^':
                        {
                            position++;
                            return "" + currentChar;
                        }

                    case '+':
                        {
                            position++;
                            return currentChar + "";
                        }

                    case '-':
                        // Two-character operators are recognised with one character of lookahead
                        // and consume both characters.
                        if ('>' == peekNext(position)) {
                            position += 2;
                            return "->";
                        }
                        position++;
                        return "" + currentChar;

                    case '=':
                        {
                            if (currentChar == peekNext(position)) {
                                position += 2;
                                return "==";
                            } else {
                                position++;
                                return "=";
                            }
                        }

                    case '!':
                        {
                            if ('=' == peekNext(position)) {
                                position += 2;
                                return "!=";
                            } else {
                                position++;
                                return "!";
                            }
                        }

                    case '>':
                        {
                            if ('=' == peekNext(position)) {
                                position += 2;
                                return ">=";
                            } else if ('>' == peekNext(position)) {
                                position += 2;
                                return ">>";
                            } else {
                                position++;
                                return ">";
                            }
                        }

                    case '<':
                        if ('=' == peekNext(position)) {
                            position += 2;
                            return "<=";
                        } else if ('<' == peekNext(position)) {
                            position += 2;
                            return "<<";
                        } else {
                            position++;
                            return "<";
                        }
                    case '|':
                        if (currentChar == peekNext(position)) {
                            position += 2;
                            return "||";
                        } else {
                            position++;
                            return "|";
                        }

                    case '&':
                        if (currentChar == peekNext(position)) {
                            position += 2;
                            return "&&";
                        } else {
                            position++;
                            return "&";
                        }

                    default:
                        // A dot starts a number only if a digit follows, ignoring spaces. So ".5"
                        // is a number, while a lone "." is a single-character token.
                        if (Character.isDigit(currentChar) || (currentChar == '.' && Character.isDigit(b(position)))) {
                            // At most one dot is taken, so "3.14.15" yields "3.14" and then ".15".
                            while (position < expression.length() && (Character.isDigit(this.currentChar = this.expression.charAt(position))
                                    || (this.currentChar == '.' && !decimalAdded))) {
                                if (Character.isDigit(this.currentChar)) {
                                    token.append(this.currentChar);
                                } else if (this.currentChar == '.' && !decimalAdded) {
                                    token.append(this.currentChar);
                                    decimalAdded = true;
                                } else {
                                    break;
                                }
                                position++;
                            }
                            return token.toString();
                        } else {
                            // Any other character is returned on its own.
                            position++;
                            return "" + currentChar;
                        }
                }
            }
            position++;
        }

        // An unterminated quoted literal returns the text read so far, including the opening
        // quote. A tail of only spaces returns "".
        return token.toString();
    }
}
