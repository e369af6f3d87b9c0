/*
 * Decides whether a static resource path may be served, under which security configuration, and
 * with which content type. activate fills one ordered rule set, either from a ".rules" file found
 * among the static content or, if there is none, from built-in defaults. match first maps the
 * request path to an existing resource with checkResourceExists, which may throw redirects or a
 * 403 to make the URL canonical. It then takes the first rule whose pattern matches: an ignore
 * rule hides the resource, any other rule supplies its security, and an unmatched path is served
 * without security.
 */
package oracle.dbtools.rt.web.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.WebException;

@Service
public class ContentRules {
  protected void activate(ServiceProperties properties) throws IOException {
    
    // The rules file is looked up with the default locale; a null URI means no rules file exists
    // in any search location.
    URI rulesFile = StaticContent.uri(LocalePreference.DEFAULT, RULES_FILE);
    
    InputStream in = null;
    
    try {
      if (null == rulesFile) {
        // These templates and helper files are never served directly, and the two OAuth UI trees
        // require a session in their logon realm.
        ignore("index.html", "error.html", "reason.html", "not-yet-configured.html", "sign-on.html", "ui/oauth2/clients/client.html", ".htaccess");
        session(LogonRealm.OAUTH_CLIENTS, "ui/oauth2/clients/*");
        session(LogonRealm.OAUTH_APPROVALS, "ui/oauth2/approvals/*");
      } else {
        in = URIs.inputStream(rulesFile);
        // Each parsed line is added to the rule set through rule(), in file order, so earlier
        // lines take precedence in match.
        rules.addAll(parse(in));
      }
    }
    finally {
      // Runs even if reading or parsing throws, so the stream is always released.
      Closeables.close(in);
    }
  }

  private void session(LogonRealm realm, String... toProtect) {
    for( String session : toProtect ) {
      // Session rules are never ignore rules; they only carry the realm's security configuration.
      rule(new ContentRule(session, false, realm.securityConfig()));
    }
  }

  private void ignore(String... toIgnore) {
    for( String ignore : toIgnore ) {
      rule(new ContentRule(ignore, true, SecurityConfigs.NONE));
    }
  }

  protected void rule(ContentRule rule) {
    // A null rule, which parse returns for a malformed line, is dropped. The insertion order of
    // the set decides which rule wins in match.
    if (null != rule) {
      rules.add(rule);
    }
  }

  ContentInfo match(LocalePreference localePreference, String path) {
    Pair<URI, String> uriAndTranslatedPath = checkResourceExists(localePreference, path);    
    if(uriAndTranslatedPath == null){
      return null;
    }
    URI uri = uriAndTranslatedPath.first();
    String translatedPath = uriAndTranslatedPath.second();
    SecurityConfig security = SecurityConfigs.NONE;
    //discover if this resource is secure
    for (ContentRule rule : rules) {
      if (!rule.matches(translatedPath)) {
        continue;
      }
      if (rule.ignore()) {
        //ignore resources explicitly flagged
        security = null;
        break;
      }
      security = rule.security();
      break;
    }
    // Null here only comes from an ignore rule, and the caller treats the resource as absent.
    if (null == security) {
      //ignored path, no match
      return null;
    }
    ContentType contentType = MimeTypes.get(translatedPath);
    if (null == contentType) {
      // A path whose type cannot be resolved, such as one without an extension, is served as HTML.
      contentType = ContentTypes.HTML; //Default
    }
    return new ContentInfo(uri, security, contentType);
  }

  /**
   * Returns the resource URI and the path used for rule matching, or null when nothing exists.
   * Examples: "docs" naming a folder redirects to "docs/". "docs/" serves "docs/index.html", or
   * gives 403 if there is none. "about" with only about.html present serves "about.html". A file
   * "about.html" redirects to "about", and "docs/index.html" redirects to "docs/".
   */
  private Pair<URI, String> checkResourceExists(LocalePreference localePreference, String path) {
    boolean hasTrailingSlash = path.endsWith(PATH_SEP);
    boolean hasHtmlSuffix = path.endsWith(HTML_SUFFIX);
    // True when the last segment is "index" or "index.html", including the bare names at the root.
    boolean hasIndexSuffix = path.endsWith("/" + INDEX) || path.equals(INDEX) || path.endsWith("/" + INDEX_HTML) || path.equals(INDEX_HTML);
    String translatedPath = path;
    URI resource = StaticContent.uri(localePreference, path);
    if (resource == null) {
      if (hasTrailingSlash) {
        //no resource and has slash
        String indexPath = indexPath(path);
        resource = StaticContent.uri(localePreference, indexPath);
        if(resource != null){
          translatedPath = indexPath;
        }     
      } else {
        //no resource and has no slash
        //look for path.html
        String htmlPath = HTML_TEMPLATE.encode(PATH, path);
        // For "docs/index", with no such resource but with docs/index.html present, the branch
        // below redirects to "docs/", so index pages are only reachable through their folder URL.
        resource = StaticContent.uri(localePreference, htmlPath);
        if (resource == null) {
          //(1) look for the path with a slash added
          resource = StaticContent.uri(localePreference, path + PATH_SEP);
          if (resource != null) {
            //it is a folder, redirect to folder/
            throw RedirectException.permanentRedirect(path + '/');
          }
        } else {
          //we have (2) path with html suffix
          if (hasIndexSuffix) {
            //2.1)do we have index path with html suffix (yes)
            throw RedirectException.permanentRedirect(folder(path));
          } else {
            //2.2)do we have index path with html suffix (no)
            translatedPath = htmlPath;
          }
        }
      }
    } else {
      //we have a resource
      URIs.Status status = URIs.status(resource);
      if (URIs.Status.FOLDER == status) {
        //we have (3) and we have a directory
        if (hasTrailingSlash || ROOT_FOLDER.equals(path)) {
          //3.1)is it a folder/ (yes)
          String indexPath = indexPath(path);
          resource = StaticContent.uri(localePreference, indexPath);
          if (null == resource) {
            //deny folder/ path when there is no index
            throw WebException.forbidden();
          }else{
            translatedPath = indexPath;
          }
        } else {
          //3.2)is it a folder/ (no)
          // add slash, redirect
          throw RedirectException.permanentRedirect(path + '/');
        }
      } else if (URIs.Status.FILE == status) {
        //we have (4) and we have a file
        if (hasIndexSuffix) {
          //4.1)is it an index.* (yes)
          // remove index.*, redirect
          throw RedirectException.permanentRedirect(folder(path));
        } else if (hasHtmlSuffix) {
          //4.2)is it an index.* (no)
          // remove .html suffix, redirect
          throw RedirectException.permanentRedirect(Text.stripSuffix(path, HTML_SUFFIX));
        }
      }
    }   
    // Null is returned only when every lookup failed; all redirect and 403 cases have thrown
    // before this point.
    return resource == null ? null : Pair.pair(resource, translatedPath);
  }
  
  private String folder(String path) {
    // "a/b/index.html" gives "a/b/", and "index.html" with no slash gives "", the root.
    int lastSlash = path.lastIndexOf('/');
    if (-1 == lastSlash) {
      return ROOT_FOLDER;
    } else {
      return path.substring(0, lastSlash + 1);
    }
  }

  private String indexPath (String path) {
    //"" is a path to the root folder
    if( path.equals("") ) 
      return INDEX_HTML;
    // "docs/" loses its trailing slash and becomes "docs/index.html".
    return  INDEX_TEMPLATE.encode(PATH, Text.stripSuffix(path, PATH_SEP));
  }

  private List<ContentRule> parse(InputStream in) throws IOException {
    List<ContentRule> rules = new ArrayList<>();
    String text = StreamCopy.string(in);
    String[] lines = text.split("\\n");
    for (String line : lines) {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith(COMMENT_DELIMITER)) {
        ContentRule rule = parse(line);
        rule(rule);
      }
    }
    return rules;
  }

  static ContentRule parse(String text) {
    ContentRule rule = null;
    String[] patternAndParams = text.split("\\s+", 2);
    if (2 == patternAndParams.length) {
      //pattern params
      String pattern = patternAndParams[0];
      List<String> params = Collections.emptyList();
      //params: ignore, secure, session:{id}
      params = Arrays.asList(patternAndParams[1].split(",\\s*"));
      if (params.size() > 0) {
        boolean ignore = false;
        SecurityConfig security = SecurityConfigs.NONE;
        if (params.contains(IGNORE)) {
          ignore = true;
        }
        for (String param : params) {
          if (param.equals(SECURE)) {
            security = SecurityConfigs.SECURE;
          } else if ( SESSION.matches(param)) {
            // For a parameter such as "session:abc", the template extracts "abc" as the realm id,
            // and that realm's security configuration is used.
            String id = SESSION.decode(param).get("id");
            LogonRealm realm = LogonRealm.realm(id);
            security = realm.securityConfig();
          }
        }
        rule = new ContentRule(pattern, ignore, security);
      }
    }
    return rule;
  }

  /**
   * A linked set so that iteration in match follows insertion order.
   */
  private final Set<ContentRule> rules = new LinkedHashSet<>();
  
  private static final String COMMENT_DELIMITER = "#";
  private static final String HTML_SUFFIX = ".html";
  private static final URITemplate HTML_TEMPLATE = URITemplates.uriTemplate("{path}.html");
  
  private static final String IGNORE = "ignore";
  private static final String INDEX = "index";
  private static final String INDEX_HTML = "index.html";
  private static final URITemplate INDEX_TEMPLATE = URITemplates.uriTemplate("{path}/index.html");
  
  private static final String PATH = "path";
  private static final String PATH_SEP = "/";
  private static final String ROOT_FOLDER = "";
  private static final String RULES_FILE = ".rules";
  
  private static final String SECURE = "secure";
  private static final URITemplate SESSION = URITemplates.uriTemplate("session:{id}");
}
