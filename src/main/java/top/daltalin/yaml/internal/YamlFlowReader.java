/*
 * Parses a flow collection or flow scalar that may span several physical lines. collect first
 * joins the starting line with following lines from the shared deque until the bracket depth
 * reported by YamlSyntax.scan drops back to zero. A single reader then walks the joined text with
 * one cursor, tracking line and column for error messages. readValue dispatches to readList,
 * readMap, readQuoted or readPlain, counting nesting against the depth limit. finish then rejects
 * anything left after the value.
 */
package top.daltalin.yaml.internal;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import top.daltalin.yaml.YamlOptions;
import top.daltalin.yaml.exception.YamlParseException;

/**
 * Scanner-backed recursive-descent parser for flow collections.
 */
public final class YamlFlowReader {
    private final String input;
    private final YamlOptions options;
    /**
     * Cursor into input; line and column describe the character at index and change only through
     * advance.
     */
    private int index;
    private int line;
    private int column;

    private YamlFlowReader(String input, int line, int column, YamlOptions options) {
        this.input = input;
        this.line = line;
        this.column = column;
        this.options = options;
    }

    /** Reads a flow value while physically consuming continuation lines. */
    public static Object read(YamlLine parent, int offset, Deque<YamlLine> lines, YamlOptions options, int depth) throws YamlParseException {
        // depth is the caller's nesting level; readValue adds one only when it meets '[' or '{'.
        YamlFlowReader reader = collect(parent, offset, lines, options);
        Object value = reader.readValue(depth);
        reader.finish();
        return value;
    }

    /** Reads a complete flow mapping at the document root. */
    public static Map<String, Object> readRootMap(YamlLine parent, Deque<YamlLine> lines, YamlOptions options) throws YamlParseException {
        YamlFlowReader reader = collect(parent, 0, lines, options);
        if (1 > options.getMaxDepth()) {
            throw reader.error("Nesting exceeds depth limit " + options.getMaxDepth());
        }
        // The root map counts as depth 1. readMap steps past its first character without checking
        // it, so the caller must already have seen '{'.
        Map<String, Object> value = reader.readMap(1);
        reader.finish();
        return value;
    }

    private static YamlFlowReader collect(YamlLine parent, int offset, Deque<YamlLine> lines, YamlOptions options) throws YamlParseException {
        // Columns are 1-based: a value at offset 5 of a line indented 2 starts at column 8.
        int firstColumn = parent.indent + offset + 1;
        String source = parent.sourceText.substring(offset);
        YamlSyntax.Scan scan = YamlSyntax.scan(source, parent.number, firstColumn);
        StringBuilder text = new StringBuilder(source);
        // Each joined line is scanned starting from the previous flowDepth, so brackets opened
        // earlier are matched across lines; the deque runs out first only if a collection is never
        // closed.
        while (scan.flowDepth > 0) {
            if (lines.isEmpty()) {
                throw YamlSyntax.error("Unclosed flow collection", parent.number, firstColumn);
            }
            YamlLine line = lines.removeFirst();
            text.append('\n');
            // Indentation is put back as spaces so columns in the joined text match the source
            // lines.
            for (int i = 0; i < line.indent; i++) text.append(' ');
            scan = YamlSyntax.scan(line.sourceText, line.number, line.indent + 1, scan.flowDepth);
            text.append(line.sourceText);
        }
        return new YamlFlowReader(text.toString(), parent.number, firstColumn, options);
    }

    private Object readValue(int depth) throws YamlParseException {
        skipWhitespace();
        if (this.index == this.input.length()) {
            throw error("Expected a flow value");
        }
        char c = this.input.charAt(this.index);
        // Only an opening bracket deepens nesting: with maxDepth 2 and depth 1, '[[x]]' passes the
        // outer '[' and fails at the inner one.
        if (c == '[' || c == '{') {
            if (depth + 1 > this.options.getMaxDepth()) {
                throw error("Nesting exceeds depth limit " + this.options.getMaxDepth());
            }
            return c == '[' ? readList(depth + 1) : readMap(depth + 1);
        }
        // The token start is saved first so scalar errors point at its first character.
        int tokenLine = this.line;
        int tokenColumn = this.column;
        String value = c == '\'' || c == '"' ? readQuoted() : readPlain(false);
        // An empty token comes from input such as '[a,,b]'. readMap skips readValue when ',' or
        // '}' follows the colon, so it gives null instead of reaching this error.
        if (value.isEmpty()) throw error("Empty flow list item; write null explicitly");
        return YamlScalar.parse(value, tokenLine, tokenColumn, this.options);
    }

    /**
     * Accepts '[]', comma-separated items and one trailing comma before ']', because the loop
     * condition consumes a ']' that follows a separator.
     */
    private List<Object> readList(int depth) throws YamlParseException {
        advance();
        List<Object> result = new ArrayList<>();
        skipWhitespace();
        if (consume(']')) return result;
        do {
            result.add(readValue(depth));
            skipWhitespace();
            if (consume(']')) return result;
            expect(',');
            skipWhitespace();
        } while (!consume(']'));
        return result;
    }

    /**
     * Keys keep insertion order. firstLocations records each key's position so a duplicate can
     * report both places. A key with nothing after its colon, as in '{a:, b: 1}', maps to null.
     */
    private Map<String, Object> readMap(int depth) throws YamlParseException {
        advance();
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, String> firstLocations = new LinkedHashMap<>();
        skipWhitespace();
        if (consume('}')) return result;
        do {
            int keyLine = this.line;
            int keyColumn = this.column;
            // Quoted keys are read whole; plain keys stop at a ':' followed by whitespace, a flow
            // indicator or end of input, so 'a:b' stays one token.
            String rawKey = this.index < this.input.length()
                    && (this.input.charAt(this.index) == '\'' || this.input.charAt(this.index) == '"')
                    ? readQuoted() : readPlain(true);
            String key = YamlScalar.key(rawKey, keyLine, keyColumn, this.options);
            if (result.containsKey(key)) {
                throw YamlSyntax.error("Duplicate key '" + key + "' (first defined at " + firstLocations.get(key) + ")", keyLine, keyColumn);
            }
            skipWhitespace();
            // Comparing lines after skipping whitespace catches a key whose colon sits on a later
            // line.
            if (this.line != keyLine) {
                throw error("Flow mapping keys and their separating colon must stay on one line");
            }
            expect(':');
            skipWhitespace();
            Object value = null;
            if (this.index < this.input.length() && this.input.charAt(this.index) != ',' && this.input.charAt(this.index) != '}') {
                value = readValue(depth);
            }
            result.put(key, value);
            firstLocations.put(key, "line " + keyLine + ", column " + keyColumn);
            skipWhitespace();
            if (consume('}')) return result;
            expect(',');
            skipWhitespace();
        } while (!consume('}'));
        return result;
    }

    /**
     * Returns the token with both quotes included. In double quotes, a backslash skips the next
     * character, so an escaped quote does not close the string. In single quotes, a doubled quote
     * is read as one quote and scanning goes on.
     */
    private String readQuoted() throws YamlParseException {
        int start = this.index;
        char quote = this.input.charAt(this.index);
        advance();
        while (this.index < this.input.length()) {
            char c = this.input.charAt(this.index);
            if (c == '\n') throw error("Multiline quoted strings are not supported; use a block scalar");
            advance();
            if (quote == '"' && c == '\\') {
                if (this.index == this.input.length() || this.input.charAt(this.index) == '\n') {
                    throw error("Unterminated quoted string");
                }
                advance();
            } else if (c == quote) {
                if (quote == '\'' && consume('\'')) continue;
                return this.input.substring(start, this.index);
            }
        }
        throw error("Unterminated quoted string");
    }

    /**
     * Reads up to a comment, separator or closing bracket, then folds multi-line text: a single
     * break becomes a space and n blank lines become n newlines, so 'a', blank, ' b' gives 'a\nb'.
     */
    private String readPlain(boolean key) throws YamlParseException {
        int start = this.index;
        int tokenLine = this.line;
        int tokenColumn = this.column;
        while (this.index < this.input.length()) {
            char c = this.input.charAt(this.index);
            // '#' starts a comment only at the token start or after whitespace, so 'a#b' stays
            // plain text.
            if (c == '#' && (this.index == start || isWhitespace(this.input.charAt(this.index - 1)))) break;
            if (c == ',' || c == ']' || c == '}' || (key && c == ':' && isKeySeparator())) break;
            if (c == '[' || c == '{') {
                throw error("Flow indicators inside plain text must be quoted");
            }
            advance();
        }
        String raw = this.input.substring(start, this.index).trim();
        // The length limit applies to the trimmed raw text, before folding.
        YamlScalar.checkLength(raw, tokenLine, tokenColumn, this.options);
        String[] physicalLines = raw.split("\n", -1);
        StringBuilder folded = new StringBuilder(physicalLines[0].trim());
        int blanks = 0;
        for (int i = 1; i < physicalLines.length; i++) {
            String piece = physicalLines[i].trim();
            if (piece.isEmpty()) {
                blanks++;
            } else {
                if (blanks == 0) folded.append(' ');
                else for (int j = 0; j < blanks; j++) folded.append('\n');
                folded.append(piece);
                blanks = 0;
            }
        }
        return folded.toString();
    }

    /**
     * Called with index on a ':'; a colon at the very end of input also counts as a separator.
     */
    private boolean isKeySeparator() {
        if (this.index + 1 == this.input.length()) return true;
        char next = this.input.charAt(this.index + 1);
        return isWhitespace(next) || ",[]{}".indexOf(next) >= 0;
    }

    private void finish() throws YamlParseException {
        skipWhitespace();
        if (this.index != this.input.length()) throw error("Unexpected content after flow collection");
    }

    /**
     * A '#' met here runs as a comment to the end of its line; newlines count as whitespace, so
     * items and separators may sit on any line.
     */
    private void skipWhitespace() {
        while (this.index < this.input.length()) {
            if (this.input.charAt(this.index) == '#') {
                while (this.index < this.input.length() && this.input.charAt(this.index) != '\n') advance();
            } else if (isWhitespace(this.input.charAt(this.index))) {
                advance();
            } else {
                return;
            }
        }
    }

    private void expect(char expected) throws YamlParseException {
        if (!consume(expected)) throw error("Expected '" + expected + "' in flow collection");
    }

    private static boolean isWhitespace(char c) {
        return YamlSyntax.isSpace(c) || c == '\n';
    }

    private boolean consume(char expected) {
        if (this.index < this.input.length() && this.input.charAt(this.index) == expected) {
            advance();
            return true;
        }
        return false;
    }

    /**
     * Every cursor move passes through here; a newline moves to column 1 of the next line.
     */
    private void advance() {
        if (this.input.charAt(this.index++) == '\n') {
            this.line++;
            this.column = 1;
        } else {
            this.column++;
        }
    }

    private YamlParseException error(String message) {
        return YamlSyntax.error(message, this.line, this.column);
    }
}
