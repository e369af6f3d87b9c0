// An unchecked exception that renders itself as an HTTP response.
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public abstract class ResponseException extends RuntimeException implements HasResponse {

    protected ResponseException() {
    }

    @Override
    public abstract Entity response(RequestEntity request) throws IOException;

    private static final long serialVersionUID = 1L;
}
