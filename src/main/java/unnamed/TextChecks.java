/*
 * Checks every char with Character.isWhitespace; allMatch on an empty stream is true, and a null
 * argument throws.
 */
package unnamed;

/**
 * Checks on text arguments from the Flutter side.
 */
public final class TextChecks {
    private TextChecks() {
    }

    /** True for an empty string or one made only of whitespace. */
    public static boolean isBlank(String text) {
        return text.chars().allMatch(Character::isWhitespace);
    }
}
