package hoko.io.hokoconnectkit.model;

/**
 * Accuracy rules for tag matching.
 */
public enum TagMatches {
    /**
     * The result campaigns can have any of the provided tags.
     */
    ANY(0),
    /**
     * The result campaigns can have all the provided tags.
     */
    ALL(1),
    /**
     * The campaigns must have all the provided tags and no more.
     */
    EXACTLY(2);

    private final int value;

    TagMatches(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric form of this rule: 0, 1 or 2.
     */
    public int getValue() {
        return value;
    }
}
