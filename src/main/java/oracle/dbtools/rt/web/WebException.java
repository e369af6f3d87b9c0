/*
 * An exception that carries an HTTP status together with optional reasons, allowed methods and a
 * public flag, and turns them into a response entity that has headers but no body. The static
 * factories create one instance per status. The fluent setters return this, so a call such as
 * badRequest(...).cause(e) chains. response writes a status header, an Allow header for 405, one
 * combined error-reason header built from the reasons, and a non-public marker; rendering a page
 * body is left to callers such as WebErrorResponses, which read reasons() to fill their page.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.ErrorResponses;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;

public class WebException extends ResponseException {

  protected WebException(HttpStatusCode statusCode) {
    this.statusCode = statusCode;
  }

  public Iterable<String> allowableMethods() {
    return allowableMethods;
  }

  public WebException cause(Throwable cause) {
    initCause(cause);
    return this;
  }

  @Override
  public String getMessage() {
    String message = null;
    // A bad request, or any exception with reasons, reports its reasons joined by spaces. A 500
    // with a cause reports the cause's message. Anything else falls back to the standard exception
    // message.
    if( statusCode == HttpStatusCode.BAD_REQUEST || reasons.size() > 0 ) {
      message = Iterables.join(reasons, " ");
    } else if( statusCode == HttpStatusCode.INTERNAL_SERVER_ERROR && getCause() != null ) {
      message = getCause().getMessage();
    } else {
      message = super.getMessage();
    }
    return message;
  }

  public boolean isError() {
    // Decided by the numeric code alone, so for example NOT_MODIFIED can still be thrown but
    // classified differently.
    return ErrorResponses.isError(statusCode.statusCode());
  }

  public Iterable<Reason> reasons() {
    return reasons;
  }

  public WebException reasons(Iterable<Reason> reasons) {
    // Reasons are appended rather than replaced, so repeated calls accumulate in insertion order.
    Iterables.add(this.reasons, reasons);
    return this;
  }

  public WebException reasons(Reason... reasons) {
    reasons(Iterables.iterable(reasons));
    return this;
  }

  @Override
  public Entity response(RequestEntity request) throws IOException {

    LocalePreference localePreference = LocalePreference.preference(request);
    
    EntityHeadersBuilder headers = Entities.headers();

    // The numeric status is always exposed in a custom header, because the returned entity itself
    // has no body.
    headers.header("X-APEX-STATUS-CODE", Integer.toString(statusCode().statusCode()));
    if (HttpStatusCode.METHOD_NOT_ALLOWED == statusCode) {
      // The Allow header lists methods such as "GET, POST"; it is only written for 405, whose
      // factory sets allowableMethods.
      headers.header(HttpHeader.ALLOW, Iterables.join(allowableMethods(), ", "));
    }

    
    Iterator<Reason> reasons = reasons().iterator();    
    if(reasons.hasNext()) {
      List<HttpHeaderValue> allErrors = new ArrayList<>();
      while(reasons.hasNext()) {
        HttpHeaderValue.Builder errors = HttpHeaderValue.builder();
        Reason reason = reasons.next();
        String error = reason.target();
        // A reason with a null or empty target is left out of the header entirely. A description
        // is added only when it is non-empty, and as an extended parameter so that localised text
        // can be carried.
        if (!NullOrEmpty.nullOrEmpty(error)) {
          errors.parameter("error", error);
          String description = reason.toString(localePreference);
          if (!NullOrEmpty.nullOrEmpty(description)) {
            errors.extendedParameter("error_description", description);
          }
          allErrors.add(errors.build());
        }
      }
      // All reason values are joined with ", " into one header, which is written whenever at least
      // one reason has a target.
      if (!allErrors.isEmpty()) {
        headers.header(CustomHttpHeader.ERROR_REASON, Iterables.join(allErrors, ", "));
      }
    }
    
    // Resources are public by default; only an explicit publicResource(false) adds the marker.
    if (!publicResource){
      headers.header("X-APEX-PUBLIC", "false");
    }
    
    return Entities.entity(null, headers.build());
  }

  public HttpStatusCode statusCode() {
    return statusCode;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("WebException [statusCode=");
    builder.append(statusCode);
    // Reasons and allowed methods appear in the text only when they are non-empty.
    if (!NullOrEmpty.nullOrEmpty(reasons)) {
      builder.append(", reasons=");
      builder.append(reasons);
    }
    if (!NullOrEmpty.nullOrEmpty(allowableMethods)) {
      builder.append(", allowableMethods=");
      builder.append(allowableMethods);
    }
    builder.append("]");
    return builder.toString();
  }

  WebException allowableMethods(Iterable<String> allowableMethods) {
    this.allowableMethods = allowableMethods;
    return this;
  }
  
  WebException publicResource(boolean publicResource) {
    this.publicResource = publicResource;
    return this;
  }

  public static WebException badRequest(Iterable<Reason> reasons) {
    return webException(HttpStatusCode.BAD_REQUEST).reasons(reasons);
  }
  

  public static WebException badRequest(MissingFormFieldException missingField) {
    // The missing field name becomes the reason's target, so the header and the page point at that
    // field; the original exception is kept as the cause.
    return webException(HttpStatusCode.BAD_REQUEST).reasons(Reason.reason(missingField.missingField(),
                                                                   missingField.getTranslatableMessage()))
                                                   .cause(missingField);
  }

  public static WebException badRequest(Reason... reasons) {
    return badRequest(Iterables.iterable(reasons));
  }

  public static WebException forbidden() {
    return webException(HttpStatusCode.FORBIDDEN);
  }

  public static WebException internalError(Throwable cause, Reason... reasons) {
    WebException e = webException(HttpStatusCode.INTERNAL_SERVER_ERROR);
    // A null cause is allowed and leaves the cause unset; reasons may be empty.
    if (cause != null) {
      e.cause(cause);
    }
    e.reasons(Iterables.iterable(reasons));;
    return e;
  }

  public static WebException methodNotAllowed(Iterable<String> allowableMethods) {
    return webException(HttpStatusCode.METHOD_NOT_ALLOWED).allowableMethods(allowableMethods);
  }

  public static WebException notAuthorized() {
    return webException(HttpStatusCode.UNAUTHORIZED);
  }

  public static WebException notFound() {
    return webException(HttpStatusCode.NOT_FOUND);
  }

  public static WebException notModified() {
    return webException(HttpStatusCode.NOT_MODIFIED);
  }

  public static WebException preconditionFailed() {
    return webException(HttpStatusCode.PRECONDITION_FAILED);
  }

  public static WebException serviceUnavailable() {
    return webException(HttpStatusCode.SERVICE_UNAVAILABLE);
  }

  public static WebException unsupportedMediaType() {
    return webException(HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
  }

  static WebException webException(HttpStatusCode statusCode) {
    return new WebException(statusCode);
  }

  private static final long serialVersionUID = -62800217304156797L;
  
  /**
   * Mutable apart from the status and the reasons list; the list instance is final, but reasons()
   * hands it out as an Iterable.
   */
  private boolean publicResource = true;
  private final List<Reason> reasons = new ArrayList<>();
  private final HttpStatusCode statusCode;
  private Iterable<String> allowableMethods;
}
