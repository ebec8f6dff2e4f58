/*
 * Reads YAML text through YamlReader as a caller does and checks the exact tree, the typing of
 * scalars, block scalars, flow collections, the parse errors with their positions and the limits
 * of YamlOptions.
 */
package top.daltalin.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import top.daltalin.yaml.exception.YamlParseException;
import top.daltalin.yaml.internal.YamlReader;

/**
 * Tests for reading YAML documents.
 */
class YamlReaderTest {
    static Map<String, Object> read(String text, YamlOptions options) throws Exception {
        return new YamlReader(options).read(new StringReader(text));
    }

    private static void assertFails(String text, YamlOptions options, String message) {
        assertEquals(message, assertThrows(YamlParseException.class, () -> read(text, options)).getMessage());
    }

    @Test
    void blockDocumentBecomesOrderedMap() throws Exception {
        Map<String, Object> result = read("\ufeffz: 1\r\n# comment\r\nm:\r\n  y: two # note\r\n"
                + "  list:\r\n    - 3\r\n    - k: v\r\n      j: w\r\na: end\r\n", YamlOptions.DEFAULT);
        assertEquals("{z=1, m={y=two, list=[3, {k=v, j=w}]}, a=end}", result.toString());
        assertEquals(List.of("z", "m", "a"), new ArrayList<>(result.keySet()));
    }

    @Test
    void scalarsAreTypedAndDecoded() throws Exception {
        Map<String, Object> result = read("a: ~\nb: null\nc: true\nd: false\ne: 42\nf: 3000000000\n"
                + "g: -1.5e3\nh: hello world\ni: 'it''s'\nj: \"a\\nb\\tc\\u00e9\\U0001F600\"\n",
                YamlOptions.DEFAULT);
        assertEquals(Arrays.asList(null, null, true, false, 42, 3000000000L, -1500.0, "hello world",
                "it's", "a\nb\tc\u00e9\uD83D\uDE00"), new ArrayList<>(result.values()));
    }

    @Test
    void blockScalarsKeepOrFoldLinesAndChomp() throws Exception {
        Map<String, Object> result = read("a: |\n  one\n   two\n\n  three\nb: >\n  f1\n  f2\n\n  f3\n\n"
                + "c: |-\n  x\n\nd: >+\n  y\n\n\ne: |2\n    z\n  w\n", YamlOptions.DEFAULT);
        assertEquals(List.of("one\n two\n\nthree\n", "f1 f2\nf3\n", "x", "y\n\n\n", "  z\nw\n"),
                new ArrayList<>(result.values()));
    }

    @Test
    void flowCollectionsNestAndSpanLines() throws Exception {
        assertEquals("{a=[1, [x, y], {k=v}], b={p=[1, 2], q={}}, c=x}",
                read("a: [1, [x, \"y\"], {k: v}]\nb: {\n  p: [1, # comment\n    2],\n  q: {}\n}\nc: x\n",
                        YamlOptions.DEFAULT).toString());
        assertEquals("{a=1, b=[2, 3]}", read("{a: 1,\n b: [2, 3]}\n", YamlOptions.DEFAULT).toString());
    }

    @Test
    void malformedInputNamesLineAndColumn() {
        YamlOptions options = YamlOptions.DEFAULT;
        assertFails("a: 1\nb: 2\na: 3\n", options, "Duplicate key 'a' (first defined on line 1) at line 3, column 1");
        assertFails("a: {b: 1, b: 2}\n", options,
                "Duplicate key 'b' (first defined at line 1, column 5) at line 1, column 11");
        assertFails("a:\n\t b: 1\n", options, "Tabs are not allowed in indentation at line 2, column 1");
        assertFails("a:\n  b: 1\n c: 2\n", options, "Unexpected indentation in mapping at line 3, column 2");
        assertFails("a: \"abc\n", options, "Unterminated quoted string at line 1, column 4");
        assertFails("a: \"\\q\"\n", options, "Unknown escape sequence: \\q at line 1, column 6");
        assertFails("a: 99999999999999999999\n", options, "Integer exceeds the signed 64-bit range at line 1, column 4");
        assertFails("a: 0x1F\n", options,
                "Unsupported numeric format; use finite decimal numbers or quote the value at line 1, column 4");
        assertFails("a: [1, 2\n", options, "Unclosed flow collection at line 1, column 4");
        assertFails("- a\n- b\n", options, "Expected a mapping entry, found a list item at line 1, column 1");
    }

    @Test
    void limitsAreEnforced() {
        assertEquals("YAML limits must be positive",
                assertThrows(IllegalArgumentException.class, () -> new YamlOptions(1, 0, 1)).getMessage());
        assertEquals("Maximum supported depth is 128",
                assertThrows(IllegalArgumentException.class, () -> new YamlOptions(1, 129, 1)).getMessage());
        YamlOptions options = new YamlOptions(20, 2, 3);
        assertFails("a: 1\nb: 2\nc: 3\nd: 4\ne: 5\n", options, "Input exceeds character limit 20");
        assertFails("a:\n  b:\n    c: 1\n", options, "Nesting exceeds depth limit 2 at line 3, column 5");
        assertFails("a: [[1]]\n", options, "Nesting exceeds depth limit 2 at line 1, column 5");
        assertFails("a: abcd\n", options, "Scalar exceeds character limit 3 at line 1, column 4");
    }
}
