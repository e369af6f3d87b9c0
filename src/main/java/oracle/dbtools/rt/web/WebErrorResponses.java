/*
 * Builds the HTTP error responses for failed requests. errorPage wraps a WebErrorResponse that
 * holds an error in a deferred ErrorResponse. When that response is asked for, it takes the status
 * and headers from the error itself. If the status carries a body, it renders either a configured
 * external error page or the built-in HTML page, then merges the original headers back in.
 * activate must run before any page is rendered, because it loads the two templates and the
 * external page settings that every ErrorResponse instance shares.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

@Service
public class WebErrorResponses {
  protected void activate(ServiceProperties properties) {
    // REASONS and UNAUTHORIZED are passed along with the file name; internalErrorPage fills
    // exactly these two placeholders with ready-made HTML fragments.
    errorTemplate = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "error.html", REASONS, UNAUTHORIZED);
    reasonTemplate = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "reason.html");
    externalErrorPages = ExternalErrorPages.externalErrorPages(GlobalConfiguration.globalConfiguration());
  }

  public HasResponse errorPage(WebErrorResponse errors, String log) throws IOException {
    HasResponse response = null;
    // Callers get null when the error holder has no error, so they must check for null before
    // asking for a response.
    if(errors.hasError()){
      response = new ErrorResponse(errors, log);
    }
    return response;
  }

  public WebErrorResponse errorResponse(){
    return new WebErrorResponse();
  }

  private boolean includeStackTrace() {
    // The setting is read as a string with "false" as its default and converted to Boolean on
    // every call, so a configuration change applies to the next error page.
    return PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration().get("debug.printDebugToScreen", "false"), Boolean.class);
  }

  private Entity internalErrorPage(HttpStatusCode statusCode, RequestEntity request, LocalePreference localePreference, WebErrorResponse errors, String log) throws IOException {
    String reasonsHtml = reasons(localePreference, errors);
    ResponseException cause = errors.cause();  
    String stackTrace = "";
    // A stack trace is included only when there is a cause and debug output to screen is switched
    // on; otherwise the placeholder is filled with an empty string.
    if(cause != null && includeStackTrace())
      stackTrace = Throwables.stackTrace(cause);
    String unauthorizedHtml = unauthorized(localePreference, request, statusCode.statusCode());
    // The status code is rendered as text, for example 404 becomes "404"; the log text passed to
    // errorPage is placed in the "log" placeholder.
    String html = errorTemplate.encode(localePreference,
                                       STATUS_CODE, Integer.toString(statusCode.statusCode()), 
                                       STATUS_MESSAGE, statusCode.message(), 
                                       REASONS, reasonsHtml, 
                                       UNAUTHORIZED, unauthorizedHtml,
                                       STACK_TRACE, stackTrace,
                                       "log", log);
    return Entities.entity(StreamCopy.toInputStream(html), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.HTML));
  }

  private String unauthorized(LocalePreference localePreference, RequestEntity request, int status) throws IOException {
    // Only a 401 gets a sign-in hint; every other status leaves the placeholder empty.
    if(HttpStatusCode.UNAUTHORIZED.statusCode() == status){
      Template unauthorized = new Template("<p>Access to this resource is protected. Please <a href=\"{redirect}\">sign in</a> to access this resource.</p>");
      StringBuilder redirect = new StringBuilder();
      redirect.append(request.base());
      redirect.append("sign-in/?r=");
     
      String path = request.path();
      if(path.startsWith("/")){
        // A request path "/a/b" becomes "a/b", which is then URL-encoded and appended after the
        // base plus "sign-in/?r=", so the sign-in page receives a path relative to the base.
        path = path.substring(1);
      }
      redirect.append(URLEncoding.encode(path));
      return unauthorized.encode("redirect", redirect.toString());
    }
    else{
      return "";
    }
  }

  String reasons(LocalePreference localePreference, WebErrorResponse errors) {
    ResponseException cause = errors.cause();
    StringBuilder reasonsText = new StringBuilder();
    // Only a WebException carries reasons; any other cause, or no cause at all, yields an empty
    // string.
    if (cause instanceof WebException) {  
      for (Reason reason : ((WebException) cause).reasons()) {
        // Each reason is rendered through reason.html with its target and its localised text, and
        // the fragments are concatenated in the order the reasons were added.
        reasonsText.append(reasonTemplate.encode(localePreference,
                 "target", reason.target(),
                 "reason", reason.toString(localePreference)));
      }
    }
    return reasonsText.toString();
  }
   
  private final class ErrorResponse implements HasResponse, HasSessionAttributes {

    private ErrorResponse(WebErrorResponse errors, String log) {
      this.errors = errors;
      this.log = log;
    }

    @Override
    public Entity response(RequestEntity request) throws IOException  {
      Entity page = null;
      LocalePreference localePreference = LocalePreference.preference(request);

      // The error's own response supplies the status and the headers, such as Allow or
      // error-reason headers; the page built below only adds a body.
      Entity response =  errors.response(request);
      
      HttpStatusCode statusCode = HttpStatusCode.statusCode(response);
      // Statuses without a body, such as a not-modified response, are returned unchanged with no
      // page.
      if (statusCode.hasBody()) {
        if(externalErrorPages.hasExternalErrorPage(statusCode)){
          page = externalErrorPages.errorPage(statusCode, reasons(localePreference, errors));
        } else {
          page = internalErrorPage(statusCode, request, localePreference, errors, log);
        }
        // Merging keeps the headers of the error response on the rendered page entity.
        response = Entities.merge(page, response.headers());
      }
      return response;
    }

    @Override
    public AssociativeArray<String, Object> session() {
      return errors.session();
    }
    /**
     * Both values are fixed when errorPage creates the response, so the same error can be rendered
     * again for another request.
     */
    private final WebErrorResponse errors;
    private final String log;
  }
  
  private static final String ESCAPED_QUERY_DELIMITER = URLEncoding.encode("?");
  private TemplateResourceGenerator errorTemplate;
  
  private ExternalErrorPages externalErrorPages;
  
  private TemplateResourceGenerator reasonTemplate;
  
  private static final String REASONS = "reasons";
  private static final String STACK_TRACE = "stackTrace";
  private static final String STATUS_CODE = "statusCode";
  private static final String STATUS_MESSAGE = "statusMessage";
  private static final String UNAUTHORIZED = "unauthorized";
}
