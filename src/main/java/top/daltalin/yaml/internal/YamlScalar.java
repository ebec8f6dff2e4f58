package top.daltalin.yaml.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import top.daltalin.yaml.YamlOptions;
import top.daltalin.yaml.exception.YamlParseException;

public final class YamlScalar {
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");

    private YamlScalar() {
    }

    public static Object parse(String text, int line, int column, YamlOptions options)
            throws YamlParseException {
        checkLength(text, line, column, options);
        if (text.isEmpty()) {
            return null;
        }
        if (isQuoted(text)) {
            return decode(text, line, column);
        }
        if (text.equals("[]")) {
            return new ArrayList<>();
        }
        if (text.equals("{}")) {
            return new LinkedHashMap<>();
        }
        validatePlain(text, line, column);

        if (text.equals("~") || text.equalsIgnoreCase("null")) {
            return null;
        }
        if (text.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (text.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }

        try {
            if (INTEGER.matcher(text).matches()) {
                long number = Long.parseLong(text);
                // Values that fit are returned as Integer, larger ones as Long
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return (int) number;
                }
                return number;
            }
            if (DECIMAL.matcher(text).matches()) {
                double number = Double.parseDouble(text);
                if (Double.isInfinite(number) || Double.isNaN(number)) {
                    throw YamlSyntax.error("Number exceeds the finite Double range", line, column);
                }
                if (number == 0.0d && hasNonzeroMantissa(text)) {
                    throw YamlSyntax.error("Nonzero number underflows the Double range", line, column);
                }
                return number;
            }
        } catch (NumberFormatException numberError) {
            throw YamlSyntax.error("Integer exceeds the signed 64-bit range", line, column);
        }
        if (text.matches("(?i)[+-]?\\.(?:inf|nan)") || text.matches("[+-]?0[xXoObB].*")) {
            throw YamlSyntax.error(
                    "Unsupported numeric format; use finite decimal numbers or quote the value",
                    line,
                    column
            );
        }
        return text;
    }

    public static String key(String text, int line, int column, YamlOptions options)
            throws YamlParseException {
        checkLength(text, line, column, options);
        if (text.isEmpty()) {
            throw YamlSyntax.error("Empty unquoted key; use '' for an empty string key", line, column);
        }
        if (isQuoted(text)) {
            return decode(text, line, column);
        }
        validatePlain(text, line, column);
        return text;
    }

    public static void checkLength(String text, int line, int column, YamlOptions options)
            throws YamlParseException {
        if (text.length() > options.getMaxScalarCharacters()) {
            throw YamlSyntax.error(
                    "Scalar exceeds character limit " + options.getMaxScalarCharacters(),
                    line,
                    column
            );
        }
    }

    private static boolean isQuoted(String text) {
        return text.charAt(0) == '\'' || text.charAt(0) == '"';
    }

    // True if any digit before the exponent is nonzero
    private static boolean hasNonzeroMantissa(String text) {
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value == 'e' || value == 'E') {
                return false;
            }
            if (value >= '1' && value <= '9') {
                return true;
            }
        }
        return false;
    }

    private static void validatePlain(String text, int line, int column)
            throws YamlParseException {
        char first = text.charAt(0);
        if ("[]{},&*!|>%@`#".indexOf(first) >= 0
                || text.equals("---") || text.equals("...")
                || ((first == '?' || first == ':' || first == '-')
                && (text.length() == 1 || YamlSyntax.isSpace(text.charAt(1))))) {
            throw YamlSyntax.error(
                    "Unsupported YAML syntax; quote this text to use it as a string",
                    line,
                    column
            );
        }
        if (YamlSyntax.scan(text, line, column).colon >= 0) {
            throw YamlSyntax.error(
                    "Unexpected mapping separator in scalar; quote the text",
                    line,
                    column
            );
        }
    }

    private static String decode(String text, int line, int column) throws YamlParseException {
        int end = YamlSyntax.quotedEnd(text, 0, line, column);
        if (end != text.length() - 1) {
            throw YamlSyntax.error("Unexpected content after quoted string", line, column + end + 1);
        }

        if (text.charAt(0) == '\'') {
            return text.substring(1, end).replace("''", "'");
        }

        StringBuilder result = new StringBuilder();
        for (int index = 1; index < end; index++) {
            char value = text.charAt(index);
            if (value != '\\') {
                result.append(value);
                continue;
            }

            char escaped = text.charAt(++index);
            switch (escaped) {
                case '0': result.append('\0'); break;
                case 'a': result.append('\u0007'); break;
                case 'b': result.append('\b'); break;
                case 't': case '\t': result.append('\t'); break;
                case 'n': result.append('\n'); break;
                case 'v': result.append('\u000b'); break;
                case 'f': result.append('\f'); break;
                case 'r': result.append('\r'); break;
                case 'e': result.append('\u001b'); break;
                case ' ': result.append(' '); break;
                case '"': result.append('"'); break;
                case '/': result.append('/'); break;
                case '\\': result.append('\\'); break;
                case 'N': result.append('\u0085'); break;
                case '_': result.append('\u00a0'); break;
                case 'L': result.append('\u2028'); break;
                case 'P': result.append('\u2029'); break;
                case 'x':
                case 'u':
                case 'U':
                    int digits = escaped == 'x' ? 2 : escaped == 'u' ? 4 : 8;
                    long codePoint = 0;
                    if (index + digits >= end) {
                        throw YamlSyntax.error("Incomplete Unicode escape", line, column + index);
                    }
                    for (int digit = 0; digit < digits; digit++) {
                        int hex = Character.digit(text.charAt(++index), 16);
                        if (hex < 0) {
                            throw YamlSyntax.error("Invalid Unicode escape", line, column + index);
                        }
                        codePoint = codePoint * 16 + hex;
                    }
                    if (codePoint > Character.MAX_CODE_POINT
                            || (codePoint >= Character.MIN_SURROGATE
                            && codePoint <= Character.MAX_SURROGATE)) {
                        throw YamlSyntax.error(
                                "Unicode escape is not a valid Unicode scalar value",
                                line,
                                column + index
                        );
                    }
                    result.appendCodePoint((int) codePoint);
                    break;
                default:
                    throw YamlSyntax.error(
                            "Unknown escape sequence: \\" + escaped,
                            line,
                            column + index
                    );
            }
        }
        return result.toString();
    }

    public static String quote(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            switch (value) {
                case '\\': result.append("\\\\"); break;
                case '"': result.append("\\\""); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                default:
                    if (Character.isHighSurrogate(value) && index + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(index + 1))) {
                        result.append(value).append(text.charAt(++index));
                    } else if (Character.isSurrogate(value)) {
                        throw new IllegalArgumentException("String contains an unpaired Unicode surrogate");
                    } else if (Character.isISOControl(value) || value == '\u2028'
                            || value == '\u2029' || value == '\ufffe' || value == '\uffff') {
                        String hex = Integer.toHexString(value);
                        result.append("\\u");
                        for (int digit = hex.length(); digit < 4; digit++) {
                            result.append('0');
                        }
                        result.append(hex);
                    } else {
                        result.append(value);
                    }
            }
        }
        return result.append('"').toString();
    }
}
