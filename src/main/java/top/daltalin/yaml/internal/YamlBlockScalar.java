/*
 * Reads the body of a literal (|) or folded (>) block scalar. The header after the indicator is
 * parsed for an optional indentation digit and chomping sign. Content lines are then taken off the
 * front of the shared line deque until a line at or left of the parent indent ends the block.
 * Collected lines are rebuilt with their extra indentation and checked against the scalar length
 * limit. They are then joined literally or folded, and finally chomped.
 */
package top.daltalin.yaml.internal;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import top.daltalin.yaml.YamlOptions;
import top.daltalin.yaml.exception.YamlParseException;

/**
 * Parser for literal and folded block scalars.
 */
public final class YamlBlockScalar {
    private YamlBlockScalar() {}

    /** Consumes block-scalar content lines and returns their folded or literal text. */
    public static String read(String header, YamlLine parent, int headerOffset, Deque<YamlLine> lines, YamlOptions options) throws YamlParseException {
        // A space marks the default clip chomping, used when neither '-' nor '+' appears.
        char chomping = ' ';
        int explicitIndent = 0;
        // Index 0 is the indicator. After it may come at most one digit 1-9 and one chomping sign,
        // in either order, so '|2-' and '|-2' both parse. A second digit, a second sign or any
        // other character is an error at that character's column.
        for (int i = 1; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c >= '1' && c <= '9' && explicitIndent == 0) {
                explicitIndent = c - '0';
            } else if ((c == '-' || c == '+') && chomping == ' ') {
                chomping = c;
            } else {
                throw YamlSyntax.error("Invalid block scalar header", parent.number, parent.indent + headerOffset + i + 1);
            }
        }

        // An explicit digit fixes the content indent relative to the parent line, so a parent at
        // indent 2 with header '|4' expects content at indent 6; -1 means detect it from the first
        // non-blank line.
        int contentIndent = explicitIndent == 0 ? -1 : parent.indent + explicitIndent;
        List<YamlLine> collected = new ArrayList<>();
        while (!lines.isEmpty()) {
            YamlLine line = lines.getFirst();
            // Empty lines are collected whatever their indentation, since they may be inner or
            // trailing blanks of the scalar.
            if (line.text.isEmpty()) {
                collected.add(lines.removeFirst());
                continue;
            }
            if (contentIndent < 0) {
                // A first non-blank line that is not indented past the parent means the scalar has
                // no content lines.
                if (line.indent <= parent.indent) break;
                contentIndent = line.indent;
                // Blank lines seen before the indent was detected must not sit deeper than that
                // detected indent.
                for (YamlLine blank : collected) {
                    if (blank.indent > contentIndent) {
                        throw blank.error("Leading blank line is more indented than block scalar content");
                    }
                }
            }
            if (line.indent >= contentIndent) {
                collected.add(lines.removeFirst());
            } else if (line.indent <= parent.indent || line.text.startsWith("#")) {
                break;
            } else {
                throw line.error("Block scalar content is less indented than the required level");
            }
        }
        // With no content line found, the indent falls back to one past the parent, raised to the
        // deepest blank line, so blank lines add no spaces to the result.
        if (contentIndent < 0) {
            contentIndent = parent.indent + 1;
            for (YamlLine blank : collected) contentIndent = Math.max(contentIndent, blank.indent);
        }

        List<String> content = new ArrayList<>();
        int total = 0;
        for (YamlLine line : collected) {
            StringBuilder text = new StringBuilder();
            // Indentation beyond the content level is kept as spaces: with content indent 4, a
            // line at indent 6 gets two leading spaces.
            for (int i = contentIndent; i < line.indent; i++) text.append(' ');
            text.append(line.text);
            // The limit counts each rebuilt line plus one for its line break, and only if the
            // source line had one, so an unterminated last line adds nothing.
            total += text.length() + (line.terminated ? 1 : 0);
            if (total > options.getMaxScalarCharacters()) {
                throw line.error("Block scalar exceeds character limit " + options.getMaxScalarCharacters());
            }
            content.add(text.toString());
        }

        StringBuilder result = new StringBuilder();
        // Literal style keeps each source line break as it was.
        if (header.charAt(0) == '|') {
            for (int i = 0; i < content.size(); i++) {
                result.append(content.get(i));
                if (collected.get(i).terminated) result.append('\n');
            }
        } else {
            fold(collected, content, result);
        }
        return chomp(result, chomping);
    }

    /**
     * A single break between two ordinary lines becomes a space, as in 'a' then 'b' giving 'a b'.
     * A run of n blank lines becomes n newlines, so 'a', blank, 'b' gives 'a\nb'. Breaks next to a
     * more-indented line are kept, with one extra newline. After the last non-empty line, only the
     * source breaks are appended, and chomp then trims or keeps them.
     */
    private static void fold(List<YamlLine> collected, List<String> content, StringBuilder result) {
        for (int i = 0; i < content.size(); ) {
            String current = content.get(i);
            if (current.isEmpty()) {
                if (collected.get(i).terminated) result.append('\n');
                i++;
                continue;
            }
            result.append(current);
            int next = i + 1;
            while (next < content.size() && content.get(next).isEmpty()) next++;
            if (next == content.size()) {
                for (int blank = i; blank < content.size(); blank++) {
                    if (collected.get(blank).terminated) result.append('\n');
                }
                break;
            }
            int empty = next - i - 1;
            if (isMoreIndented(current) || isMoreIndented(content.get(next))) {
                appendBreaks(result, empty + 1);
            } else if (empty == 0) {
                result.append(' ');
            } else {
                appendBreaks(result, empty);
            }
            i = next;
        }
    }

    /**
     * Rebuilt text starting with a space or tab lies past the content indent; fold passes only
     * non-empty strings here.
     */
    private static boolean isMoreIndented(String text) {
        return text.charAt(0) == ' ' || text.charAt(0) == '\t';
    }

    private static void appendBreaks(StringBuilder result, int count) {
        for (int i = 0; i < count; i++) result.append('\n');
    }

    /**
     * '+' keeps every trailing newline, '-' strips them all, and the default keeps exactly one if
     * any existed. For example, 'a\n\n\n' gives 'a' with '-' and 'a\n' by default, and text made
     * only of newlines clips to empty.
     */
    private static String chomp(StringBuilder result, char chomping) {
        if (chomping == '+') return result.toString();
        int end = result.length();
        while (end > 0 && result.charAt(end - 1) == '\n') end--;
        if (chomping == '-' || end == 0 || end == result.length()) {
            return result.substring(0, end);
        }
        return result.substring(0, end) + "\n";
    }
}
