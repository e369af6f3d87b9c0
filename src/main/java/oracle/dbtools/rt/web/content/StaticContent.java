/*
 * Locates static web resources across an ordered set of search roots. These are every "www/"
 * folder visible to the context class loader, locations added later, and, when enabled, the "www/"
 * folder of the source tree. uri tries the roots in insertion order and returns the first existing
 * resource. Each root is first narrowed to the preferred locale and then confined through a
 * URISandbox. All state is static and shared; reset runs when the class loads and again in setup
 * and teardown, clearing locale preferences and rebuilding the roots.
 */
package oracle.dbtools.rt.web.content;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.uri.URISandbox;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Projects;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.locale.LocalePreference;

public abstract class StaticContent {
  public static void setup(boolean searchStatic) {
    reset();
    StaticContent.searchStatic = searchStatic;
  }
  
  public static URI uri(LocalePreference localePreference, String resourcePath) {
    URI uri = null;
    // Only search for syntactically valid resource paths
    if( FilePathSyntax.isValid(resourcePath, true) ) {
      for( URI root : SEARCH_LOCATIONS ) {
        uri = search(localePreference, root, resourcePath);
        if (null != uri) {
          break;
        }
      }
      // The source tree is searched last and only when setup enabled it.
      if (null == uri && searchStatic) {
        uri = search(localePreference, staticResources(), resourcePath);
      }
    } 
    return uri;
  }
  
  protected static URI search(LocalePreference localePreference, URI root, String resourcePath) {
    URI uri = null;
    // The locale preference picks the locale-specific variant of the root before the lookup.
    URI l8nRoot = localePreference.choose(root);
    
    URISandbox sandbox = URISandbox.sandbox(l8nRoot);
    URI resource = sandbox.uri(resourcePath);
    // A null from the sandbox is treated as not found.
    if (null != resource) {
       URIs.Status status = URIs.status(resource);
      // Folders count as found, so ContentRules can tell a FOLDER from a FILE and redirect
      // accordingly.
      if (URIs.Status.DOES_NOT_EXIST != status) {
        uri = resource;
      }
    }
    
    return uri;
  }
  
  static void addLocation(URI location) {
    URI staticLocation = staticLocation(location);
    // A location is added only if it has a "www/" folder; added locations come after the class
    // loader roots.
    if( URIs.exists(staticLocation) ) {
      SEARCH_LOCATIONS.add(staticLocation);
    }
  }
  
  static void reset() {
    searchStatic = false;
    LocalePreference.reset();
    SEARCH_LOCATIONS.clear();
    try {
      Enumeration<URL> cpRoots = Thread.currentThread().getContextClassLoader().getResources(STATIC_PREFIX);
      while( cpRoots.hasMoreElements() ) {
        URL cpRoot = cpRoots.nextElement();
        if (null != cpRoot) {
          URI uri = cpRoot.toURI();
          boolean exists = URIs.exists(uri);
          if( exists ) {
            SEARCH_LOCATIONS.add(uri);
          }
        }
      }
    } catch(Exception e) {
      // Any failure while enumerating or converting class loader roots stops initialisation as
      // unrecoverable, since no static content could be found otherwise.
      throw UnrecoverableException.unrecoverable(e);
    }
  }
  
  static void setup() {
    setup(true);
  }
  
  public static void teardown() {
    reset();
  }
  
  private static URI staticLocation(URI location) {
    return URIs.resolve(location, STATIC_PREFIX);
  }
  
  private static URI staticResources() {
    try {
      File project = Projects.project(StaticContent.class);
      // The source tree root is resolved from the project folder of this class through the
      // relative path, then canonicalised before "www/" is appended.
      File absPath = new File(project, STATIC_PATH).getCanonicalFile();
      return Files.uri(Files.file(absPath, STATIC_PREFIX));
    } catch (IOException e) {
      LOG.severe(e);
      throw UnrecoverableException.unrecoverable(e);
    }
  }
  
  private StaticContent() {
  }
  
  private static final Log LOG = Log.get(StaticContent.class);
  private static final Set<URI> SEARCH_LOCATIONS = new LinkedHashSet<>();
  private static boolean searchStatic = false;
  private static final String STATIC_PATH = "../static/src/main/resources/";
  private static final String STATIC_PREFIX = "www/";
  
  static {
    // Runs on class load, so the class loader roots are available before the first uri call even
    // without setup.
    reset();
  }
}
