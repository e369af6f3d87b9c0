// Base for value objects that are character sequences: the CharSequence methods delegate to the text.
package oracle.dbtools.common.util;

public class CharSequenceMixin implements CharSequence {

    public CharSequenceMixin(CharSequence text) {
        this.text = text;
    }

    protected CharSequence text() {
        return text;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    private final CharSequence text;
}
