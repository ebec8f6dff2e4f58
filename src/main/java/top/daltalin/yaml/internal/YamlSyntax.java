/*
 * Scans one line of YAML text to find where a trailing comment starts, the first mapping colon
 * outside flow collections, and the bracket depth still open at the end of the line. It also finds
 * the closing quote of a quoted token, tests for list-item markers, and builds parse exceptions.
 * scan runs a small state machine. tokenStart marks where a new token may begin. quotedToken and
 * closedCollection record whether the last token ended in a quote or bracket, which decides
 * whether '#' opens a comment. Callers can pass an initial flow depth to continue a collection
 * opened earlier.
 */
package top.daltalin.yaml.internal;

import top.daltalin.yaml.exception.YamlParseException;

public final class YamlSyntax {
    private YamlSyntax() {
    }

    // Result of scanning a line: text without trailing comment, first top-level mapping colon, final flow depth
    public static final class Scan {
        final String text;
        final int colon;
        final int flowDepth;

        private Scan(String text, int colon, int flowDepth) {
            this.text = text;
            this.colon = colon;
            this.flowDepth = flowDepth;
        }
    }

    public static Scan scan(String text, int line, int column) throws YamlParseException {
        return scan(text, line, column, 0);
    }

    public static Scan scan(String text, int line, int column, int initialFlowDepth)
            throws YamlParseException {
        int colon = -1;
        int flowDepth = initialFlowDepth;
        // Quotes and opening brackets are only special at a token start, so a plain value such as
        // it's keeps its apostrophe as text.
        boolean tokenStart = true;
        boolean quotedToken = false;
        boolean closedCollection = false;
        int end = text.length();

        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            // '#' starts a comment only at line start, at a token start, after a quoted token or
            // closed collection, or after whitespace, so a#b keeps its '#'. For "x: 1 # c", end
            // becomes 5 and the later trim yields "x: 1".
            if (value == '#'
                    && (index == 0 || tokenStart || quotedToken || closedCollection
                    || isSpace(text.charAt(index - 1)))) {
                end = index;
                break;
            }
            if (tokenStart && (value == '\'' || value == '"')) {
                // Jumping to the closing quote skips any colon, '#' or bracket inside the string;
                // an unterminated quote throws.
                index = quotedEnd(text, index, line, column);
                tokenStart = false;
                quotedToken = true;
                closedCollection = false;
            } else if (tokenStart && (value == '[' || value == '{')) {
                flowDepth++;
                quotedToken = false;
                closedCollection = false;
            } else if (flowDepth > 0 && (value == ']' || value == '}')) {
                flowDepth--;
                tokenStart = false;
                quotedToken = false;
                closedCollection = true;
            } else if (flowDepth > 0 && value == ',') {
                tokenStart = true;
                quotedToken = false;
                closedCollection = false;
            } else if (value == ':'
                    && (index + 1 == text.length() || isSpace(text.charAt(index + 1))
                    || (flowDepth > 0
                    && (quotedToken || ",[]{}".indexOf(text.charAt(index + 1)) >= 0)))) {
                if (colon < 0 && flowDepth == 0) {
                    colon = index;
                }
                tokenStart = true;
                quotedToken = false;
                closedCollection = false;
            } else if (!isSpace(value)
                    && (!tokenStart || value != '-'
                    || (index + 1 != text.length() && !isSpace(text.charAt(index + 1))))) {
                tokenStart = false;
                quotedToken = false;
                closedCollection = false;
            }
        }
        while (end > 0 && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return new Scan(text.substring(0, end), colon, flowDepth);
    }

    /**
     * In double quotes a backslash skips the next character; in single quotes a doubled '' is an
     * escaped quote. For 'it''s' this returns 6. Errors report the column of the opening quote.
     */
    public static int quotedEnd(String text, int start, int line, int column)
            throws YamlParseException {
        char quote = text.charAt(start);
        for (int index = start + 1; index < text.length(); index++) {
            char value = text.charAt(index);
            if (quote == '"' && value == '\\') {
                index++;
            } else if (value == quote) {
                if (quote == '\'' && index + 1 < text.length()
                        && text.charAt(index + 1) == '\'') {
                    index++;
                } else {
                    return index;
                }
            }
        }
        throw error("Unterminated quoted string", line, column + start);
    }

    public static boolean isListItem(String text) {
        return text.startsWith("-") && (text.length() == 1 || isSpace(text.charAt(1)));
    }

    public static boolean isSpace(char value) {
        return value == ' ' || value == '\t';
    }

    public static YamlParseException error(String message, int line, int column) {
        return new YamlParseException(message, line, column);
    }
}
