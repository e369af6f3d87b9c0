// A 400 Bad Request with its reasons.
package oracle.dbtools.http.errors;

import java.util.Arrays;

public class BadRequestException extends ServletResponseException {

    public BadRequestException(Throwable cause, Reason... reasons) {
        super(400, cause, Arrays.asList(reasons));
    }

    private static final long serialVersionUID = 1L;
}
