/*
 * Reads the whole document into memory under the input limit and splits it into YamlLine records
 * in one deque. It then parses a root mapping by recursive descent on indentation. Each parse
 * method consumes lines from the front of that shared deque; block scalars and flow collections
 * get the same deque so they can remove their own continuation lines. hasLine must run before
 * current, since it discards blank and comment lines and guarantees the deque is not empty.
 */
package top.daltalin.yaml.internal;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import top.daltalin.yaml.YamlOptions;
import top.daltalin.yaml.exception.YamlParseException;

/**
 * Minimal strict YAML reader for documents whose root is a mapping.
 */
public final class YamlReader {
    /**
     * Shared queue of unparsed lines; each parse step removes the lines it consumes.
     */
    private final Deque<YamlLine> lines = new ArrayDeque<>();
    private final YamlOptions options;

    public YamlReader(YamlOptions options) {
        this.options = options;
    }

    /** Parses one complete YAML document from the reader without closing it. */
    public Map<String, Object> read(Reader reader) throws IOException, YamlParseException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            // The check subtracts so it fails before appending and cannot overflow: with limit 10
            // and 8 characters held, a chunk of 3 is rejected.
            if (count > this.options.getMaxInputCharacters() - builder.length()) {
                throw new YamlParseException("Input exceeds character limit " + this.options.getMaxInputCharacters());
            }
            builder.append(buffer, 0, count);
        }
        // A leading byte order mark is dropped so the first line can start at column 1.
        if (builder.length() > 0 && builder.charAt(0) == '\uFEFF') {
            builder.deleteCharAt(0);
        }
        loadLines(builder.toString());
        if (!hasLine()) return new LinkedHashMap<>();
        YamlLine first = current();
        if (first.indent != 0) throw first.error("Root mapping must start at column 1");

        // A root starting with '{' is read as one flow mapping, after which only blank or comment
        // lines may remain.
        if (first.text.startsWith("{")) {
            this.lines.removeFirst();
            Map<String, Object> result = YamlFlowReader.readRootMap(first, this.lines, this.options);
            if (hasLine()) throw current().error("Unexpected content after root mapping");
            return result;
        }

        Map<String, Object> result = readMap(0, 1);
        if (hasLine()) throw current().error("Unexpected indentation");
        return result;
    }

    private void loadLines(String data) throws YamlParseException {
        int start = 0;
        int number = 0;
        // Splits on LF, CR or CRLF. terminated records whether a break followed, which block
        // scalars use for trailing newlines. Input that ends in a break produces no extra empty
        // line.
        while (start < data.length()) {
            int end = start;
            while (end < data.length() && data.charAt(end) != '\n' && data.charAt(end) != '\r') end++;
            String line = data.substring(start, end);
            number++;
            validateCharacters(line, number);
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') indent++;
            this.lines.add(new YamlLine(number, indent, line.substring(indent), end < data.length()));
            start = end + 1;
            if (end < data.length() && data.charAt(end) == '\r' && start < data.length() && data.charAt(start) == '\n') {
                start++;
            }
        }
    }

    /**
     * Tabs and well-formed surrogate pairs pass. Other ISO control characters, U+2028, U+2029,
     * U+FFFE and U+FFFF are rejected, with columns counted over the whole line including
     * indentation.
     */
    private static void validateCharacters(String line, int number) throws YamlParseException {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < line.length() && Character.isLowSurrogate(line.charAt(i + 1))) {
                i++;
            } else if (Character.isSurrogate(c)) {
                throw YamlSyntax.error("Unpaired Unicode surrogate", number, i + 1);
            } else if ((Character.isISOControl(c) && c != '\t') || c == '\u2028' || c == '\u2029' || c == '\uFFFE' || c == '\uFFFF') {
                throw YamlSyntax.error("Control/line separator character must be escaped", number, i + 1);
            }
        }
    }

    /**
     * Drops empty and comment-only lines. The tab check runs first, so a tab-indented comment or
     * blank line is still an error.
     */
    private boolean hasLine() throws YamlParseException {
        while (!this.lines.isEmpty()) {
            YamlLine line = this.lines.getFirst();
            if (line.text.startsWith("\t")) throw line.error("Tabs are not allowed in indentation");
            if (!line.text.isEmpty() && !line.text.startsWith("#")) return true;
            this.lines.removeFirst();
        }
        return false;
    }

    /**
     * Returns a copy of the front line with text replaced by the text that YamlSyntax.scan
     * computes; the deque entry and its sourceText are left as they were.
     */
    private YamlLine current() throws YamlParseException {
        YamlLine line = this.lines.getFirst();
        return new YamlLine(line.number, line.indent,
                YamlSyntax.scan(line.text, line.number, line.indent + 1).text, line.terminated, line.sourceText);
    }

    /**
     * A block is a list if its first line is a list item, and a mapping otherwise.
     */
    private Object readBlock(int indent, int depth) throws YamlParseException {
        checkDepth(depth, current());
        return YamlSyntax.isListItem(current().text)
                ? readList(indent, depth)
                : readMap(indent, depth);
    }

    private Map<String, Object> readMap(int indent, int depth) throws YamlParseException {
        checkDepth(depth, current());
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Integer> firstLines = new LinkedHashMap<>();
        while (hasLine()) {
            YamlLine line = current();
            // A shallower line ends this mapping and is left for the enclosing block; any deeper
            // line here is an error.
            if (line.indent < indent) break;
            if (line.indent != indent) throw line.error("Unexpected indentation in mapping");
            if (YamlSyntax.isListItem(line.text)) {
                throw line.error("Expected a mapping entry, found a list item");
            }
            YamlSyntax.Scan scan = YamlSyntax.scan(line.text, line.number, indent + 1);
            if (scan.colon < 0) {
                throw line.error("Expected a key followed by ':' and whitespace or end of line");
            }
            String rawKey = line.text.substring(0, scan.colon).trim();
            String key = YamlScalar.key(rawKey, line.number, indent + 1, this.options);
            if (result.containsKey(key)) {
                throw line.error("Duplicate key '" + key + "' (first defined on line " + firstLines.get(key) + ")");
            }
            // valueOffset counts from the start of text, so the value's column is indent +
            // valueOffset + 1.
            int valueOffset = scan.colon + 1;
            while (valueOffset < line.text.length() && YamlSyntax.isSpace(line.text.charAt(valueOffset))) valueOffset++;
            String rawValue = line.text.substring(valueOffset);
            // The key line is removed before the value is read, so nested readers start at the
            // following line.
            this.lines.removeFirst();
            Object value = readValue(rawValue, line, valueOffset, depth);
            result.put(key, value);
            firstLines.put(key, line.number);
        }
        return result;
    }

    private List<Object> readList(int indent, int depth) throws YamlParseException {
        checkDepth(depth, current());
        List<Object> result = new ArrayList<>();
        while (hasLine()) {
            YamlLine line = current();
            if (line.indent < indent) break;
            if (line.indent != indent) throw line.error("Unexpected indentation in list");
            if (!YamlSyntax.isListItem(line.text)) throw line.error("Expected a list item");

            // offset starts just past the '-' and skips spaces; a tab there is reported at its own
            // column.
            int offset = 1;
            while (offset < line.text.length() && YamlSyntax.isSpace(line.text.charAt(offset))) {
                if (line.text.charAt(offset) == '\t') {
                    throw YamlSyntax.error("Tabs are not allowed in list indentation",
                            line.number, indent + offset + 1);
                }
                offset++;
            }
            String rawItem = line.text.substring(offset);
            this.lines.removeFirst();
            // An empty item may still own an indented block on the following lines, which
            // readValue handles.
            if (rawItem.isEmpty()) {
                result.add(readValue(rawItem, line, offset, depth));
            } else if (YamlSyntax.isListItem(rawItem)
                    || YamlSyntax.scan(rawItem, line.number, indent + offset + 1).colon >= 0) {
                // A compact nested block is re-queued as a virtual line at the item's content column.
                int virtualIndent = indent + offset;
                // For example, '- a: 1' at indent 2 has offset 2, so 'a: 1' is read again as a
                // mapping at indent 4, and later lines at indent 4 continue it.
                this.lines.addFirst(new YamlLine(line.number, virtualIndent, rawItem, line.terminated,
                        line.sourceText.substring(offset)));
                result.add(readBlock(virtualIndent, depth + 1));
            } else {
                result.add(readValue(rawItem, line, offset, depth));
            }
        }
        return result;
    }

    /**
     * Chooses by the raw text: a block scalar header, an empty value followed by deeper lines (a
     * nested block), a flow collection, or a plain scalar. Block scalars return at once because
     * they have already consumed their deeper lines.
     */
    private Object readValue(String raw, YamlLine owner, int offset, int depth) throws YamlParseException {
        if (raw.startsWith("|") || raw.startsWith(">")) {
            return YamlBlockScalar.read(raw, owner, offset, this.lines, this.options);
        }
        if (raw.isEmpty() && hasLine() && current().indent > owner.indent) {
            return readBlock(current().indent, depth + 1);
        }
        Object result = raw.startsWith("[") || raw.startsWith("{")
                ? YamlFlowReader.read(owner, offset, this.lines, this.options, depth)
                : YamlScalar.parse(raw, owner.number, owner.indent + offset + 1, this.options);
        // Flow containers count one level deeper than their owner, the same as a nested block.
        if (result instanceof Map || result instanceof List) {
            checkDepth(depth + 1, owner);
        }
        // After a flow or plain value, any deeper next line is an error, since such a value cannot
        // own children.
        if (hasLine() && current().indent > owner.indent) {
            throw current().error("A scalar or inline empty container cannot have indented children");
        }
        return result;
    }

    /**
     * Depth is 1 at the root mapping and grows by one for each nested block or container.
     */
    private void checkDepth(int depth, YamlLine line) throws YamlParseException {
        if (depth > this.options.getMaxDepth()) {
            throw line.error("Nesting exceeds depth limit " + this.options.getMaxDepth());
        }
    }
}
