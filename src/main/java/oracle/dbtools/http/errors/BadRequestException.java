// A 400 Bad Request with its reasons.
package oracle.dbtools.http.errors;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

public class BadRequestException extends ServletResponseException {

    /**
     * The reasons are wrapped in a list, not copied, but the superclass constructor copies each
     * one into its own list.
     */
    public BadRequestException(Throwable cause, Reason... reasons) {
        super(HttpServletResponse.SC_BAD_REQUEST, cause, Arrays.asList(reasons));
    }

    private static final long serialVersionUID = 1L;
}
