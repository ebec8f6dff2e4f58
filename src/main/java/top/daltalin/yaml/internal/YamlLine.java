/*
 * Carries one physical line: its 1-based number, its count of leading spaces and the text after
 * them. It also keeps the text used when the line is read again as flow source, and whether a line
 * break followed it in the input.
 */
package top.daltalin.yaml.internal;

import top.daltalin.yaml.exception.YamlParseException;

/**
 * One physical YAML line with its leading indentation split off.
 */
public final class YamlLine {
    final int number;
    final int indent;
    final String text;
    final String sourceText;
    final boolean terminated;

    /**
     * Uses text as sourceText, so both leave out the indentation.
     */
    public YamlLine(int number, int indent, String text, boolean terminated) {
        this(number, indent, text, terminated, text);
    }

    public YamlLine(int number, int indent, String text, boolean terminated, String sourceText) {
        this.number = number;
        this.indent = indent;
        this.text = text;
        this.sourceText = sourceText;
        this.terminated = terminated;
    }

    /**
     * Errors point at the first column after the indentation.
     */
    public YamlParseException error(String message) {
        return YamlSyntax.error(message, this.number, this.indent + 1);
    }
}
