// A set of characters.
package oracle.dbtools.common.util;

public interface CharacterClass {
    boolean matches(int c);
}
