/*
 * Turns a string-keyed tree of maps and lists into block-style YAML text, quoting every key and
 * string, with two spaces per nesting level. writeContainer emits each entry of a map or list and
 * hands its value to writeValue. writeValue either writes a scalar on the same line or starts a
 * new line and recurses into writeContainer with indent + 2 and depth + 1. The identity map active
 * holds the containers on the current recursion path to reject cycles. All text goes through
 * append, which enforces the total output limit; scalars also pass the per-scalar limit.
 */
package top.daltalin.yaml.internal;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import top.daltalin.yaml.YamlOptions;

public final class YamlWriter {
    private final YamlOptions options;
    private final StringBuilder output = new StringBuilder();
    /**
     * Keyed by identity rather than equals, so two equal but distinct lists are not mistaken for a
     * cycle; an acyclic container shared in two places is simply written twice.
     */
    private final IdentityHashMap<Object, Boolean> active = new IdentityHashMap<>();

    public YamlWriter(YamlOptions options) {
        this.options = options;
    }

    public String write(Map<String, Object> data) {
        // The root map sits at indent 0 and counts as depth 1.
        writeContainer(data, 0, 1);
        return output.toString();
    }

    private void writeContainer(Object value, int indent, int depth) {
        if (depth > options.getMaxDepth()) {
            throw new IllegalArgumentException(
                    "Nesting exceeds depth limit " + options.getMaxDepth());
        }
        if (active.containsKey(value)) {
            throw new IllegalArgumentException(
                    "Circular Map/List reference cannot be represented by TinyYaml");
        }
        active.put(value, Boolean.TRUE);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Nested empty containers never get here because writeValue writes them inline, so
            // this only emits an empty root map.
            if (map.isEmpty()) {
                append("{}\n");
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Null and non-String keys are rejected; entries written before the bad key stay
                // in output.
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("YAML mapping keys must be non-null strings");
                }
                appendIndent(indent);
                append(quote((String) entry.getKey()));
                append(":");
                writeValue(entry.getValue(), indent, depth);
            }
        } else {
            // Anything that is not a Map is cast to List; writeValue only recurses with a Map or
            // List.
            for (Object item : (List<?>) value) {
                appendIndent(indent);
                append("-");
                writeValue(item, indent, depth);
            }
        }
        active.remove(value);
    }

    private void writeValue(Object value, int indent, int parentDepth) {
        if (value instanceof Map || value instanceof List) {
            // Checked before the emptiness test, so even an empty container one level past the
            // limit is rejected. For example, with maxDepth 2 a list inside a nested list would be
            // depth 3.
            if (parentDepth + 1 > options.getMaxDepth()) {
                throw new IllegalArgumentException(
                        "Nesting exceeds depth limit " + options.getMaxDepth());
            }
            boolean empty = value instanceof Map
                    ? ((Map<?, ?>) value).isEmpty() : ((List<?>) value).isEmpty();
            // Empty collections are written inline as {} or [], which YamlScalar.parse reads back
            // as an empty LinkedHashMap or ArrayList.
            if (empty) {
                append(" ");
                appendScalar(value instanceof Map ? "{}" : "[]");
                append("\n");
            } else {
                append("\n");
                writeContainer(value, indent + 2, parentDepth + 1);
            }
            return;
        }

        append(" ");
        if (value == null) {
            appendScalar("null");
        } else if (value instanceof String) {
            // Strings are always double-quoted, so values such as "true" or "123" read back as
            // strings rather than as booleans or numbers.
            append(quote((String) value));
        } else if (value instanceof Boolean || value instanceof Integer
                || value instanceof Long) {
            appendScalar(value.toString());
        } else if (value instanceof Double
                && !Double.isInfinite((Double) value) && !Double.isNaN((Double) value)) {
            appendScalar(value.toString());
        } else {
            throw new IllegalArgumentException(
                    "Unsupported YAML value type: " + value.getClass().getName());
        }
        append("\n");
    }

    private String quote(String text) {
        if (text.length() > options.getMaxScalarCharacters()) {
            throw new IllegalArgumentException(
                    "Scalar exceeds character limit " + options.getMaxScalarCharacters());
        }
        String quoted = YamlScalar.quote(text);
        if (quoted.length() > options.getMaxScalarCharacters()) {
            throw new IllegalArgumentException(
                    "Encoded scalar exceeds character limit " + options.getMaxScalarCharacters());
        }
        return quoted;
    }

    private void appendIndent(int indent) {
        for (int index = 0; index < indent; index++) {
            append(" ");
        }
    }

    private void appendScalar(String text) {
        if (text.length() > options.getMaxScalarCharacters()) {
            throw new IllegalArgumentException(
                    "Scalar exceeds character limit " + options.getMaxScalarCharacters());
        }
        append(text);
    }

    private void append(String text) {
        // Comparing against the remaining room avoids overflow from adding the two lengths; output
        // is capped by the same maxInputCharacters limit that the options set for input.
        if (text.length() > options.getMaxInputCharacters() - output.length()) {
            throw new IllegalArgumentException(
                    "Output exceeds character limit " + options.getMaxInputCharacters());
        }
        output.append(text);
    }
}
