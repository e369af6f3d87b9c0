// The HTML form fields of a request, iterated by name.
package oracle.dbtools.common.util;

import java.util.Iterator;

public class FormFields implements Iterable<String> {

    public FormFields(MultiAssociativeArray<String, String> fields) {
        this.fields = fields;
    }

    @Override
    public Iterator<String> iterator() {
        return fields.iterator();
    }

    public Iterable<String> values(String name) {
        return fields.values(name);
    }

    /**
     * @return the first value of the field, or null
     */
    public String get(String name) {
        return fields.get(name);
    }

    /**
     * @return the first value of the field
     * @throws MissingFormFieldException when the field is absent or empty
     */
    public String getRequiredField(String name) throws MissingFormFieldException {
        String value = get(name);
        if (NullOrEmpty.nullOrEmpty(value)) {
            throw new MissingFormFieldException(name);
        }
        return value;
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    private final MultiAssociativeArray<String, String> fields;
}
