// Something addressed by a URI template.
package oracle.dbtools.rt.uri;

public interface HasURITemplate {
    URITemplate uriTemplate();
}
