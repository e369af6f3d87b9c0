// A required HTML form field is missing from a request.
package oracle.dbtools.common.util;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

public class MissingFormFieldException extends TranslatableException {

    public MissingFormFieldException(String field) {
        // The message embeds the field name when thrown; missingField() gives callers the same
        // name without parsing the message.
        super(new TranslatableMessage("The required form field: " + field + " is missing"));
        this.field = field;
    }

    public String missingField() {
        return field;
    }

    private final String field;
    private static final long serialVersionUID = 1L;
}
