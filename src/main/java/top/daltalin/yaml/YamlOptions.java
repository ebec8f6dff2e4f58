/*
 * Holds three fixed parser limits: total input characters, nesting depth and characters per
 * scalar. They are checked once at construction, so readers can use them without checking again.
 * DEFAULT allows 1,048,576 input characters, depth 64 and 65,536 scalar characters.
 */
package top.daltalin.yaml;

/**
 * Resource limits for the YAML parser.
 */
public final class YamlOptions {
    /**
     * Hard ceiling for maxDepth; the constructor rejects anything larger, so no options object
     * permits deeper nesting than this.
     */
    public static final int MAX_SUPPORTED_DEPTH = 128;
    public static final YamlOptions DEFAULT = new YamlOptions(1024 * 1024, 64, 64 * 1024);

    private final int maxInputCharacters;
    private final int maxDepth;
    private final int maxScalarCharacters;

    /** Creates a set of parser limits. */
    public YamlOptions(int maxInputCharacters, int maxDepth, int maxScalarCharacters) {
        // Zero or negative limits are rejected, so each getter returns at least 1.
        if (maxInputCharacters < 1 || maxDepth < 1 || maxScalarCharacters < 1) {
            throw new IllegalArgumentException("YAML limits must be positive");
        }
        if (maxDepth > MAX_SUPPORTED_DEPTH) {
            throw new IllegalArgumentException("Maximum supported depth is " + MAX_SUPPORTED_DEPTH);
        }
        this.maxInputCharacters = maxInputCharacters;
        this.maxDepth = maxDepth;
        this.maxScalarCharacters = maxScalarCharacters;
    }

    public int getMaxInputCharacters() {
        return this.maxInputCharacters;
    }

    public int getMaxDepth() {
        return this.maxDepth;
    }

    public int getMaxScalarCharacters() {
        return this.maxScalarCharacters;
    }
}
