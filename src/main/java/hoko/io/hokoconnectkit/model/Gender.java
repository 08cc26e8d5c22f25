package hoko.io.hokoconnectkit.model;

/**
 * The user's gender, sent in lower case.
 */
public enum Gender {
    /**
     * The name is sent in lower case, so FEMALE goes out as "female".
     */
    MALE,
    FEMALE
}
