// The base (absolute, ending in '/') and the path relative to it (with any query string) of a request.
package oracle.dbtools.rt.web;

public interface RequestPaths {
    String base();

    String path();
}
