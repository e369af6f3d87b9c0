// Builds character classes from ranges, literals and groups of other classes.
package oracle.dbtools.common.util;

public final class CharacterClasses {

    private CharacterClasses() {
    }

    /** The characters from one to the other, both included. */
    public static CharacterClass range(final char from, final char to) {
        return c -> c >= from && c <= to;
    }

    public static CharacterClass literal(final char literal) {
        return c -> c == literal;
    }

    public static CharacterClass literals(final char... literals) {
        final char[] chars = literals.clone();
        return c -> {
            for (char l : chars) {
                if (c == l) {
                    return true;
                }
            }
            return false;
        };
    }

    /** The characters of any of the classes. */
    public static CharacterClass group(final CharacterClass... classes) {
        final CharacterClass[] members = classes.clone();
        return c -> {
            for (CharacterClass member : members) {
                if (member.matches(c)) {
                    return true;
                }
            }
            return false;
        };
    }
}
