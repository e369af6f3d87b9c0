// Raised when the virus scanner finds the scanned content infected.
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

public class InfectedFileException extends TranslatableException {

    /**
     * @param threat what the scanner reported, may be {@code null}
     */
    public InfectedFileException(String threat) {
        super(new TranslatableMessage(threat == null ? "Content is infected" : "Content is infected: " + threat));
    }

    private static final long serialVersionUID = 1L;
}
