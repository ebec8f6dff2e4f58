/*
 * Checked exception raised when YAML input cannot be read. The reader throws it with a message
 * alone when the whole input is over its character limit; every other fault passes through
 * YamlSyntax.error, which gives the line and the column, and these are added to the message.
 */
package top.daltalin.yaml.exception;

/**
 * Signals malformed YAML input or input beyond the configured limits.
 */
public class YamlParseException extends Exception {
    public YamlParseException(String message) {
        super(message);
    }

    /** Appends the 1-based line and column to the message, as in "... at line 3, column 1". */
    public YamlParseException(String message, int line, int column) {
        super(message + " at line " + line + ", column " + column);
    }
}
