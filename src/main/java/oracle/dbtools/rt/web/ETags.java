/*
 * Handles HTTP entity-tag versioning and the If-None-Match / If-Match preconditions for requests
 * routed through a ResourceDispatcher. For a read, or for any request carrying a non-wildcard
 * condition, the current version of the target is first dispatched and its version string read. An
 * empty version means the response itself must be materialised and hashed into an ETag by
 * DigestedEntity. The condition is then compared with that version. A read gets the already
 * fetched response back, possibly versioned. A write has its lookup objects closed and is
 * dispatched again as the original request.
 */
package oracle.dbtools.rt.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;

public class ETags {
    
    /**
     * Returns the resource to serve, or throws notModified / preconditionFailed. For a read the
     * lookup response is reused as the answer, so the target is dispatched once. For a write
     * carrying If-Match, the target is dispatched twice: once as a read-style lookup and once for
     * the real request.
     */
    public HttpResource checkPrecondition(ResourceDispatcher.Score score, RequestEntity request, ResourceDispatcher dispatchers) throws IOException {
        boolean isRead = Requests.isRead(request);
        boolean hasCondition = hasCondition(request);
        boolean requiresCurrentVersion = isRead || hasCondition;
        
        String currentVersionIdentifier = null;
        Entity currentResponse = null;
        HttpResource currentVersion = null;
        if( requiresCurrentVersion ) {
            RequestEntity currentVersionRequest = get(request);
            // The score is only forwarded when the lookup is the request itself; for a write the
            // lookup is dispatched with null.
            currentVersion = dispatchers.dispatch(isRead ? score : null, currentVersionRequest);
            currentVersionIdentifier = currentVersion.version();
            
            // An empty (not null) version asks for one to be computed. An empty ETag header is
            // merged in so that etag() takes its digest branch, and the quoted digest is then
            // stripped back to a bare version. A null version skips both this step and the
            // precondition check.
            if( currentVersionIdentifier != null && currentVersionIdentifier.isEmpty() ) {
                currentResponse = currentVersion.response(currentVersionRequest);
                currentResponse = etag(Entities.merge(currentResponse, GENERATE_ETAG));
                
                currentVersionIdentifier = version(currentResponse.headers().header(HttpHeader.ETAG));
            }
        }
        if( hasCondition && currentVersionIdentifier != null ) {
            try {
                checkPrecondition(request, currentVersionIdentifier);
            }
            catch( WebException e ) {
                // The lookup resource is never returned on this path, so it is closed before the
                // 304/412 propagates.
                Closeables.close(currentVersion);
                throw e;
            }
        }
        if (isRead) {
            if( currentResponse == null ) {
                currentResponse = currentVersion.response(request);
            }
            return HttpResources.maybeVersioned(currentVersionIdentifier, currentResponse);
        }
        else {
            // The lookup response and resource belong to a different request from the one being
            // served, so they are released before the write is dispatched.
            Closeables.close(currentResponse, currentVersion);
            return dispatchers.dispatch(score, request);
        }
    }

    /**
     * Same header selection as hasCondition: a read fails with 304 when If-None-Match equals the
     * current version, and a write fails with 412 when If-Match differs from it. A wildcard "*"
     * never fails here.
     */
    private void checkPrecondition(RequestEntity request, String current) {
        if( Requests.isRead(request) ) {
            EntityHeader condition = request.headers().header(HttpHeader.IF_NONE_MATCH);
            if( condition != null && !condition.value().equals("*") ) {
                if( version(condition).equals(current) ) {
                    throw WebException.notModified();
                }
            }
        }
        else {
            EntityHeader condition = request.headers().header(HttpHeader.IF_MATCH);
            if( condition != null && !condition.value().equals("*") ) {
                if( !version(condition).equals(current) ) {
                    throw WebException.preconditionFailed();
                }
            }
        }
    }

    /**
     * Only an ETag header that is present but null or empty triggers hashing; a missing or
     * non-empty ETag returns the entity unchanged. In the hashing case the passed entity is
     * consumed and closed.
     */
    public Entity etag(final Entity existing) throws IOException {
        EntityHeader etag = existing.headers().header(HttpHeader.ETAG);
        if( etag != null && NullOrEmpty.nullOrEmpty(etag.value()) ) {
            return new DigestedEntity(existing);
        }

        return existing;
    }
    
    /**
     * A write is turned into a forwarded request for the same path with no extra headers, used
     * only to learn the current version.
     */
    private RequestEntity get(RequestEntity request) throws IOException {
        if( Requests.isRead(request) ) {
            return request;
        }

        return Requests.forward(request, request.path(), true, NO_EXTRA_HEADERS); 
    }
    
    /**
     * A header whose value is exactly "*" does not count as a condition, so it alone never forces
     * a version lookup.
     */
    private boolean hasCondition(RequestEntity request) {
        if( Requests.isRead(request) ) {
            EntityHeader condition = request.headers().header(HttpHeader.IF_NONE_MATCH);
            if( condition != null && !condition.value().equals("*") ) {
                return true;
            }
        }
        else {
            EntityHeader condition = request.headers().header(HttpHeader.IF_MATCH);
            if( condition != null && !condition.value().equals("*") ) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The version is wrapped in double quotes, so abc becomes "abc".
     */
    static Entity etagHeader(Entity response, String version) {
        return Entities.merge(response, Entities.headers(HttpHeader.ETAG, QUOTE + version + QUOTE));
    }
    
    static EntityHeaders etagHeader(EntityHeaders response, String version) {
        return Entities.merge(response, Entities.headers(HttpHeader.ETAG, QUOTE + version + QUOTE));
    }
    
    /**
     * Strips one pair of enclosing quotes: "abc" becomes abc, and an unquoted value is returned as
     * is. Returns null when the header or its value is null.
     */
    static String version(EntityHeader condition) {
        if( condition == null ) {
            return null;
        }
        String value = condition.value();
        if( value == null ) {
            return null;
        }
        return value.replaceAll("\"(.*)\"", "$1");
    }
    
    /**
     * Buffers the whole body in memory while hashing it. The digest covers every header name in
     * lower case, then each of its values, then the body bytes. The Base64 of that digest becomes
     * the quoted ETag added to the original headers. Because the body is held as bytes, body() can
     * be called repeatedly.
     */
    private static class DigestedEntity implements Entity {
        private DigestedEntity(Entity existing) throws IOException {
            Digests.Builder digest = Digests.builder();
            EntityHeaders headers = existing.headers();
            for( String name : headers ) {
                digest.digest(name.toLowerCase());
                EntityHeader hdr = headers.header(name);
                for( String value : hdr ) {
                    digest.digest(value);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamCopy.drain(digest.stream(existing.body()), bytes);
            Closeables.close(existing);
            
            String version = Base64.byteArrayToBase64(digest.build());
            this.headers = etagHeader(headers, version);
            this.bytes = bytes.toByteArray();
        }

        @Override
        public InputStream body() throws IOException {
            return new ByteArrayInputStream(bytes);
        }

        /**
         * Nothing to release; the source entity was already closed in the constructor.
         */
        @Override
        public void close() throws IOException {
        }

        @Override
        public EntityHeaders headers() {
            return headers;
        }

        @Override
        public String toString() {
            return Entities.toString(headers);
        }
        
        private final byte[] bytes;
        private final EntityHeaders headers;
    }
    
    private static final EntityHeaders GENERATE_ETAG = Entities.headers(HttpHeader.ETAG, "");
    private static final EntityHeaders NO_EXTRA_HEADERS = Entities.headers().build();
    private static final String QUOTE = "\"";
}
