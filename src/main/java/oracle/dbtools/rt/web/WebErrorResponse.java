package oracle.dbtools.rt.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import oracle.dbtools.apex.ErrorResponse;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.Entity;

/**
 * Collects a single error for a request as a ResponseException, and the reporting methods funnel
 * into error(ResponseException). response() turns the recorded error into the reply entity, or
 * returns null when there is none. getOutputStream wraps the servlet output so that, once an error
 * is recorded, further writes go to an in-memory buffer instead of the client. errorContent()
 * reads that buffer back, and reset() clears both the error and the buffer.
 */
class WebErrorResponse implements ErrorResponse, HasResponse, HasSessionAttributes {
  @Override
  public void badRequest(String target, TranslatableMessage msg) {
    error(WebException.badRequest(Reason.reason(target, msg)));
  }

  @Override
  public void error(int statusCode) {
    error(WebException.webException(HttpStatusCode.valueOf(statusCode)));
  }

  @Override
  public void error(ResponseException cause) {
    // Each call replaces any earlier error, so the last one reported decides the response.
    this.cause = cause;
  }

  @Override
  public void error(Throwable cause) {
    if (cause instanceof ResponseException) {
      error((ResponseException)cause);
    } else if (cause instanceof URIs.IllegalURIException) {
      // A malformed URL becomes a bad request with its reason on the "url" target, and the
      // original exception is kept as the cause.
      error(WebException.badRequest(Reason.reason("url", new TranslatableMessage(
    		  ResourceTemplateMessages.class, "HttpEndpointBase.1", ""))).cause(cause));
    } else {
      // Any other throwable is logged and reported as an internal error.
      internalError(cause);
    }
  }

  public ServletOutputStream getOutputStream(ServletOutputStream target) throws IOException {
    // Every wrapper returned here shares this object's one errorContent buffer.
    return new DeferErrorOuput(target);
  }

  @Override
  public void internalError(Throwable cause) {
    LOG.severe(cause);
    error(WebException.internalError(cause));
  }

  @Override
  public void methodNotAllowed(String method, String... supportedMethods) {
    error(WebException.methodNotAllowed(Iterables.iterable(supportedMethods)));
  }

  @Override
  public void notFound() {
    error(WebException.notFound());
  }

  @Override
  public void notFound(Throwable cause) {
    error(WebException.notFound().cause(cause));
  }

  @Override
  public void reset() throws IOException {
    cause = null;
    // Discarding the buffered bytes means a later errorContent() returns an empty stream.
    errorContent.close();
    errorContent.reset();
  }

  @Override
  public Entity response(RequestEntity request) throws IOException {
    if (hasError()) {
      // A null result signals that no error was recorded, so the caller builds the normal
      // response.
      return cause.response(request);
    }

    return null;
  }

  @Override
  public void serviceUnavailable(Throwable cause) {
    // When the cause carries a translatable message, that message is attached as a reason under
    // "cause" on the service-unavailable error.
    WebException e = WebException.serviceUnavailable().cause(cause);
    if (cause instanceof TranslatableException) {
      Translatable msg = ((TranslatableException) cause).getTranslatableMessage();
      e.reasons(Reason.reason("cause", msg));
    }
    error(e);
  }

  @Override
  public AssociativeArray<String, Object> session() {
    // Session attributes come only from a cause that itself has them. Otherwise, including when no
    // error is recorded, an empty array is returned.
    if (cause instanceof HasSessionAttributes) {
      return ((HasSessionAttributes) cause).session();
    }
    return AssociativeArrays.empty();
  }

  protected boolean hasError() {
    return cause != null;
  }

  ResponseException cause() {
    return cause;
  }

  InputStream errorContent() {
    // The returned stream is a copy, so bytes written after this call do not appear in it.
    return new ByteArrayInputStream(errorContent.toByteArray());
  }

  private ResponseException cause;
  private final ByteArrayOutputStream errorContent = new ByteArrayOutputStream();

  private static final Log LOG = Log.get(WebErrorResponse.class);

  /**
   * hasError() is checked on every call, so output switches from the target to the buffer as soon
   * as an error is recorded. Bytes already sent to the target stay sent, and reset() switches
   * output back.
   */
  final class DeferErrorOuput extends ServletOutputStream {
    private DeferErrorOuput(ServletOutputStream target) {
      this.target = target;
    }

    public void flush() throws IOException
    {
      if (hasError()) {
        errorContent.flush();
      } else {
        target.flush();
      }
    }

    public void write(byte b[]) throws IOException
    {
      if (hasError()) {
        errorContent.write(b);
      } else {
        target.write(b);
      }
    }

    public void write(byte b[], int off, int len) throws IOException
    {
      if (hasError()) {
        errorContent.write(b, off, len);
      } else {
        target.write(b, off, len);
      }
    }

    public void write(int b) throws IOException
    {
      if (hasError()) {
        errorContent.write(b);
      } else {
        target.write(b);
      }
    }

    @Override
	public boolean isReady() {
		return target.isReady();
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		target.setWriteListener(writeListener);
	}

	private final ServletOutputStream target;
  }
}
