// Raised when the virus scanner cannot be reached or does not answer as ICAP requires.
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

public class UnavailableException extends TranslatableException {

    public UnavailableException(String message, Throwable cause) {
        super(new TranslatableMessage(message), cause);
    }

    private static final long serialVersionUID = 1L;
}
