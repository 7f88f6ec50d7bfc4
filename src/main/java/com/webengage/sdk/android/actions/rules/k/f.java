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
    private String a = null;
    // index into the boundary list
    private int b = 0;
    // character currently being examined
    private char c_2 = 0;
    // last token returned in pre-tokenized mode
    private String d = "";
    // length of the expression
    private int e = 0;
    // scan position
    private int f = 0;
    // start of the segment being searched for operators
    private int g = 0;
    // start/end offset pairs of the pre-computed tokens
    private List<Integer> h;
    // whether the expression is split up front by operators
    private boolean i = false;

    public f(String expression, boolean preTokenized) {
        this.a = expression.trim();
        this.e = this.a.length();
        this.h = new ArrayList<Integer>();
        this.i = preTokenized;
        // In pre-tokenized mode every boundary is computed here, so hasNext and next only walk h.
        if(preTokenized) c();
    }

    /**
     * Returns the next character as an int, or -1 past the end. Since -1 never equals a char,
     * lookahead tests fail at the end.
     */
    private int a(int index) {
        return index + 1 < this.a.length() ? this.a.charAt(index + 1) : -1;
    }

    // Splits the expression at the longest operator found in each segment outside quotes
    private void c() {
        StringBuilder opreatorStr = new StringBuilder();
        int quoteCount = -1;
        boolean isQuoteStarted = false;
        this.g = 0;
        while (g < a.length()) {
            opreatorStr.setLength(0);
            this.f = this.g;
            int lastOperatorStart = -1;
            int lastoperatorStrLength = 0;
            while (f < a.length()) {
                this.c_2 = this.a.charAt(f);
                opreatorStr.append(this.c_2);
                // A closing quote ends the quoted run only when quoteCount is -1. This check must
                // run before the escape reset below.
                if (c_2 == '"' && quoteCount == -1 && isQuoteStarted) {
                    isQuoteStarted = false;
                    this.g = f;
                    break;
                }
                // A quote after an odd run of backslashes is escaped and only resets the count.
                if (c_2 == '"' && quoteCount == 1) {
                    quoteCount = -1;
                } else if ((opreatorStr.toString()).equals("\"") && quoteCount == -1 && !isQuoteStarted) {
                    isQuoteStarted = true;

                } else if (this.c_2 == '\\' && isQuoteStarted) {
                    // Each backslash flips the sign, so after two backslashes the count is back at
                    // -1 and the next quote closes the run.
                    quoteCount = quoteCount * (-1);
                } else {
                    if (!isQuoteStarted) {
                        String tstr = opreatorStr.toString();
                        // Each prefix starting at g that c.a().e accepts overwrites the previous
                        // match, so the last accepted prefix in the segment is kept.
                        if (c.a().e(tstr)) {
                            lastOperatorStart = f;
                            lastoperatorStrLength = opreatorStr.length();
                        }
                    }
                }

                f++;
            }

            // The match always begins at g, because the accumulated text starts there. For
            // example, with h ending at 2 and a two-character match at 4..5, [2,4] is added for
            // the text between, then [4,6] for the match.
            if (lastOperatorStart != -1) {
                if(h.size() == 0){
                    h.add(0);
                    h.add(lastOperatorStart - lastoperatorStrLength + 1);
                }

                if(h.size() > 0){
                    if(h.get(h.size() - 1) != lastOperatorStart - lastoperatorStrLength + 1){
                        h.add(h.get(h.size() - 1));
                        h.add(lastOperatorStart - lastoperatorStrLength + 1);
                    }
                }

                h.add(lastOperatorStart - lastoperatorStrLength + 1);
                h.add(lastOperatorStart + 1);
                // After the g++ below, scanning resumes just past the match.
                g = lastOperatorStart;
            }
            g++;
        }
        // With no match, the whole expression is the single token [0,e]. Otherwise, text after the
        // last match becomes a final pair ending at e.
        if(h.size() == 0){
            h.add(0);
            h.add(e);
        }

        if(h.size() > 0){
            if(h.get(h.size() - 1) != e){
                h.add(h.get(h.size() - 1));
                h.add(e);
            }
        }
    }

    @Override
    public boolean hasNext() {
        // Pre-tokenized mode is exhausted when b passes the end of h; scanning mode is exhausted
        // when f reaches the end of the text.
        return i
                ? (b >= h.size() ? false : true)
                : (f >= a.length() ? false : true);
    }

    @Override
    public String next() {
        if(i){
            // Arguments evaluate left to right, so the first b++ reads the start offset and the
            // second the end. b advances by 2 per token.
            return (d = a.substring(h.get(b++), h.get(b++)));
        }

        return b();
    }

    int b(int start) {
        // Returns the next non-space character after start, or -1 if only spaces follow.
        for (int index = start + 1; index < a.length(); index++) {
            if (a.charAt(index) != ' ') {
                return a.charAt(index);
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

        // Spaces and characters inside a quoted literal fall through to the f++ at the loop end.
        // Every other branch returns with f already past the token.
        while (f < a.length()) {
            this.c_2 = a.charAt(f);
            if (inQuote) {
                if (isPrevCharBackSlash) {
                    // character following a backslash inside a quoted literal
                    isPrevCharBackSlash = false;
                    switch (c_2) {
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
                            token.append(c_2);
                    }
                } else if (c_2 == '\\') {
                    isPrevCharBackSlash = true;
                } else {
                    // The returned literal keeps both quotes with escapes decoded, so "a\tb" in
                    // the text yields a quote, a, a tab, b and a quote.
                    token.append(c_2);
                    if (c_2 == '"') {
                        f++;
                        return token.toString();
                    }
                }
            } else if (Character.isJavaIdentifierStart(this.c_2)) {
                // Identifiers follow Java rules, so user_id2 is one token and a following dot is
                // not part of it.
                while (f < a.length() && Character.isJavaIdentifierPart(this.c_2 = a.charAt(f))) {
                    token.append(c_2);
                    f++;
                }
                return token.toString();
            } else {
                switch (c_2) {
                    case ' ':
                        break;

                    case '"':
                        token.append(c_2);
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
                            f++;
                            return "" + c_2;
                        }

                    case '+':
                        {
                            f++;
                            return c_2 + "";
                        }

                    case '-':
                        // Two-character operators are recognised with one character of lookahead
                        // and consume both characters.
                        if ('>' == a(f)) {
                            f += 2;
                            return "->";
                        }
                        f++;
                        return "" + c_2;

                    case '=':
                        {
                            if (c_2 == a(f)) {
                                f += 2;
                                return "==";
                            } else {
                                f++;
                                return "=";
                            }
                        }

                    case '!':
                        {
                            if ('=' == a(f)) {
                                f += 2;
                                return "!=";
                            } else {
                                f++;
                                return "!";
                            }
                        }

                    case '>':
                        {
                            if ('=' == a(f)) {
                                f += 2;
                                return ">=";
                            } else if ('>' == a(f)) {
                                f += 2;
                                return ">>";
                            } else {
                                f++;
                                return ">";
                            }
                        }

                    case '<':
                        if ('=' == a(f)) {
                            f += 2;
                            return "<=";
                        } else if ('<' == a(f)) {
                            f += 2;
                            return "<<";
                        } else {
                            f++;
                            return "<";
                        }
                    case '|':
                        if (c_2 == a(f)) {
                            f += 2;
                            return "||";
                        } else {
                            f++;
                            return "|";
                        }

                    case '&':
                        if (c_2 == a(f)) {
                            f += 2;
                            return "&&";
                        } else {
                            f++;
                            return "&";
                        }

                    default:
                        // A dot starts a number only if a digit follows, ignoring spaces. So ".5"
                        // is a number, while a lone "." is a single-character token.
                        if (Character.isDigit(c_2) || (c_2 == '.' && Character.isDigit(b(f)))) {
                            // At most one dot is taken, so "3.14.15" yields "3.14" and then ".15".
                            while (f < a.length() && (Character.isDigit(this.c_2 = this.a.charAt(f))
                                    || (this.c_2 == '.' && !decimalAdded))) {
                                if (Character.isDigit(this.c_2)) {
                                    token.append(this.c_2);
                                } else if (this.c_2 == '.' && !decimalAdded) {
                                    token.append(this.c_2);
                                    decimalAdded = true;
                                } else {
                                    break;
                                }
                                f++;
                            }
                            return token.toString();
                        } else {
                            // Any other character is returned on its own.
                            f++;
                            return "" + c_2;
                        }
                }
            }
            f++;
        }

        // An unterminated quoted literal returns the text read so far, including the opening
        // quote. A tail of only spaces returns "".
        return token.toString();
    }
}
