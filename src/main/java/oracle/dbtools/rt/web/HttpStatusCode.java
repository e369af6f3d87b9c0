/*
 * Enumerates HTTP status codes with their reason phrases and whether a response with that code has
 * a body. Each constant reads as a CharSequence of its numeric text, e.g. NOT_FOUND is "404".
 * Lookup methods map text, or an entity's X-APEX-STATUS-CODE header, back to a constant,
 * defaulting to OK when nothing is given.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.apex.ErrorResponses;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;

public enum HttpStatusCode
  implements CharSequence
{
  ACCEPTED(202, "Accepted"),
  BAD_GATEWAY(502, "Bad Gateway"),
  BAD_REQUEST(400, "Bad Request"),
  CONFLICT(409, "Conflict"),
  CREATED(201, "Created"),
  EXPECTATION_FAILED(417, "Expectation Failed"),
  FORBIDDEN(403, "Forbidden"),
  /**
   * The three-argument form marks a code with no body: FOUND, MOVED_PERMANENTLY, NO_CONTENT,
   * NOT_MODIFIED, SEE_OTHER and TEMPORARY_REDIRECT. All others default to true.
   */
  FOUND(302, "Found", false),
  GATEWAY_TIMEOUT(504, "Gateway Timeout"),
  GONE(410, "Gone"),
  HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported"),
  INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
  LENGTH_REQUIRED(411, "Length Required"),
  METHOD_NOT_ACCEPTABLE(406, "Not Acceptable"),
  METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
  MOVED_PERMANENTLY(301, "Moved Permanently", false),
  MULTIPLE_CHOICES(300, "Multiple Choices"),
  NO_CONTENT(204, "No Content", false),
  NON_AUTHORITATIVE(203, "Non-Authoritative Information"),
  NOT_FOUND(404, "Not Found"),
  NOT_IMPLEMENTED(501, "Not Implemented"),
  NOT_MODIFIED(304, "Not Modified", false),
  OK(200, "Ok"),
  PARTIAL_CONTENT(206, "Partial Content"),
  PAYMENT_REQUIRED(402, "Payment Required"),
  PRECONDITION_FAILED(412, "Precondition Failed"),
  PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
  REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
  REQUEST_TIMEOUT(408, "Request Timeout"),
  REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
  RESET_CONTENT(205, "Reset Content"),
  SEE_OTHER(303, "See Other", false),
  SERVICE_UNAVAILABLE(503, "Service Unavailable"),
  TEMPORARY_REDIRECT(307, "Temporary Redirect", false),
  UNAUTHORIZED(401, "Unauthorized"),
  UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
  URI_TOO_LONG(414, "Request-URI Too Long"),
  USE_PROXY(305, "Use Proxy");
  
  /**
   * The CharSequence methods delegate to the numeric text, not the reason phrase.
   */
  @Override
  public char charAt(int index)
  {
    return statusCodeText.charAt(index);
  }

  public boolean hasBody()
  {
    return hasBody;
  }
  
  /**
   * Delegates to ErrorResponses.isError with the numeric code.
   */
  public boolean isError()
  {
    return ErrorResponses.isError(statusCode);
  }
  
  @Override
  public int length()
  {
    return statusCodeText.length();
  }
  
  public int statusCode()
  {
    return statusCode;
  }
  
  @Override
  public CharSequence subSequence(int start, int end)
  {
    return statusCodeText.subSequence(start, end);
  }
  
  @Override
  public String toString()
  {
    return statusCodeText;
  }
  
  String message()
  {
    return message;
  }

  public static HttpStatusCode statusCode(CharSequence text)
  {
    // Only the part before the first space is parsed: "404 Not Found" becomes 404 and then
    // NOT_FOUND. Null text means OK. Non-numeric text throws NumberFormatException from
    // Integer.valueOf, and a number with no constant gives null.
    if (text == null)
      return OK;

    String value = text.toString().trim();
    int space = value.indexOf(' ');
    if (space != -1)
      value = value.substring(0, space);

    return HttpStatusCode.valueOf(Integer.valueOf(value).intValue());
  }
  
  /**
   * Linear search over values(); returns null for an unlisted code such as 418.
   */
  public static HttpStatusCode valueOf(int statusCode)
  {
    for(HttpStatusCode status : HttpStatusCode.values())
      if (status.statusCode() == statusCode)
        return status;
    return null;
  }
  
  public static HttpStatusCode statusCode(Entity entity)
  {
    // A missing header means OK, matching the handling of null text.
    final EntityHeader status = entity.headers().header("X-APEX-STATUS-CODE");
    if (status == null)
      return OK;
    return statusCode(status.value());
  }
  
  private HttpStatusCode(int statusCode, String message)
  {
    this(statusCode, message, true);
  }
  
  private HttpStatusCode(int statusCode, String message, boolean hasBody)
  {
    this.statusCode = statusCode;
    this.statusCodeText = Integer.toString(statusCode);
    this.message = message;
    this.hasBody = hasBody;
  }
  
  private final boolean hasBody;
  private final String message;
  private final int statusCode;
  private final String statusCodeText;
}
