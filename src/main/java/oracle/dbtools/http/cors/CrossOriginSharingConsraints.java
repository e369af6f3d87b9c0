// The cross-origin constraints that come with a dispatch score: the allowed origins and whether sharing is allowed.
package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

public interface CrossOriginSharingConsraints {
    Iterable<String> allowedOrigins();

    CrossOriginSharingPolicy policy();
}
