/*
 * Character sets for parsing HTTP header syntax, built from ranges, literal lists and groups of
 * other classes.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.CharacterClass;
import oracle.dbtools.common.util.CharacterClasses;

interface HttpCharacterClasses {

    public static final CharacterClass DIGIT = CharacterClasses.range('0', '9');
    public static final CharacterClass ALPHA = CharacterClasses.group(CharacterClasses.range('a', 'z'), CharacterClasses.range('A', 'Z'));
    public static final CharacterClass HEXDIG = CharacterClasses.group(DIGIT, CharacterClasses.range('a', 'f'), CharacterClasses.range('A', 'F'));
    
    public static final CharacterClass OWS = CharacterClasses.group(CharacterClasses.range('\t', '\r'), CharacterClasses.literal(' '), CharacterClasses.range('\u001c', '\u001f'));
    /**
     * Every printable ASCII character except '"' and '\\', plus OWS; those two must be escaped in
     * a quoted string.
     */
    public static final CharacterClass QDTEXT = CharacterClasses.group(OWS, CharacterClasses.literal('!'), CharacterClasses.range('#', '['), CharacterClasses.range(']', '~'));
    
    public static final CharacterClass TCHAR = CharacterClasses.group(CharacterClasses.literals('!', '#', '$', '%', '&', '\'', '*', '+', '-', '.', '^', '_', '`', '|', '~'), DIGIT, ALPHA);
 
    public static final CharacterClass QUOTED_MUST_ESCAPE = CharacterClasses.literals('\"', '\\');
    /**
     * The TCHAR set without '%', '\'' and '*'.
     */
    public static final CharacterClass ATTRIBUTE_CHAR = CharacterClasses.group(CharacterClasses.literals('!', '#', '$', '&', '+', '-', '.', '^', '_', '`', '|', '~'), DIGIT, ALPHA);
}
