// A 500 Internal Server Error caused by an unexpected throwable.
package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

public class InternalServerException extends ServletResponseException {

    public InternalServerException(Throwable cause) {
        super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause, null);
    }

    private static final long serialVersionUID = 1L;
}
