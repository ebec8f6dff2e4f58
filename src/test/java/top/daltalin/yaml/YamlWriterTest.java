/*
 * Writes trees through YamlWriter and checks the exact text, that it reads back equal through
 * YamlReader, and the errors for trees that cannot be written.
 */
package top.daltalin.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import top.daltalin.yaml.internal.YamlWriter;

/**
 * Tests for writing YAML documents.
 */
class YamlWriterTest {
    /**
     * Each rejection case runs through failure, which writes a tree that must be refused and
     * returns the IllegalArgumentException message so the case can match its exact wording, while
     * the round-trip case compares the text and then reads it back through YamlReaderTest.read.
     */
    private static String failure(Map<String, Object> data, YamlOptions options) {
        return assertThrows(IllegalArgumentException.class, () -> new YamlWriter(options).write(data)).getMessage();
    }

    @Test
    void treeIsWrittenQuotedAndReadsBackEqual() throws Exception {
        // A LinkedHashMap keeps insertion order, so the expected text lists keys in this order.
        Map<String, Object> data = new LinkedHashMap<>();
        // Strings that look like booleans, numbers or multi-line text must come out quoted to read
        // back as strings.
        data.put("s", "true");
        data.put("n", "123");
        data.put("l", "a\nb");
        data.put("z", null);
        data.put("b", false);
        data.put("i", 7);
        data.put("big", 3000000000L);
        data.put("d", 1.5);
        data.put("m", new LinkedHashMap<>());
        data.put("e", new ArrayList<>());
        data.put("list", List.of(1, Map.of("k", "v"), List.of(2)));
        String text = new YamlWriter(YamlOptions.DEFAULT).write(data);
        // A map or list inside a list is written on the lines after a bare dash, two spaces
        // deeper.
        assertEquals("\"s\": \"true\"\n\"n\": \"123\"\n\"l\": \"a\\nb\"\n\"z\": null\n\"b\": false\n\"i\": 7\n"
                + "\"big\": 3000000000\n\"d\": 1.5\n\"m\": {}\n\"e\": []\n\"list\":\n  - 1\n  -\n    \"k\": \"v\"\n"
                + "  -\n    - 2\n", text);
        // Map and List equality ignore the concrete classes, so the reader's own collection types
        // compare equal here.
        assertEquals(data, YamlReaderTest.read(text, YamlOptions.DEFAULT));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void unwritableTreesAreRejected() {
        Map<String, Object> self = new LinkedHashMap<>();
        self.put("self", self);
        assertTrue(failure(self, YamlOptions.DEFAULT).startsWith("Circular Map/List reference"));
        // The raw type lets an Integer key into the map.
        Map raw = new LinkedHashMap();
        raw.put(1, "x");
        assertEquals("YAML mapping keys must be non-null strings", failure(raw, YamlOptions.DEFAULT));
        assertEquals("Unsupported YAML value type: java.lang.Float", failure(Map.of("f", 1.5f), YamlOptions.DEFAULT));
        // The top map fills depth 1, so even an empty list inside it exceeds the limit.
        assertEquals("Nesting exceeds depth limit 1", failure(Map.of("a", List.of()), new YamlOptions(100, 1, 100)));
        // The text would be "abc": "def" with quotes and a newline, 13 characters against a limit
        // of 5.
        assertEquals("Output exceeds character limit 5", failure(Map.of("abc", "def"), new YamlOptions(5, 1, 100)));
    }
}
