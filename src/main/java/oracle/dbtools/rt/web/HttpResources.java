/*
 * Factory methods that wrap a response Entity, a redirect or creation location, or a URI as an
 * HttpResource, each able to give its response and an optional version string. Created, redirect
 * and no-content results carry their status code in an X-APEX-STATUS-CODE header rather than a
 * body. URIResource alone does I/O. Its response opens the URI, copies its headers and fills in a
 * missing ETag, Content-Type and Content-Length, while its version opens a separate connection to
 * compute the same ETag.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.content.MimeTypes;

public abstract class HttpResources
{
  public static HttpResource created(String location)
  {
    return new CreatedResource(location);
  }
  
  /**
   * A null version falls back to an unversioned resource, so a VersionedResource built here always
   * holds a non-null version.
   */
  public static HttpResource maybeVersioned(String version, Entity response)
  {
    if (version == null)
      return noVersion(response);
    else
      return new VersionedResource(version, response);
  }
  
  public static HttpResource noContent()
  {
    return new NoContentResource();
  }
  
  public static HttpResource noVersion(Entity response)
  {
    return new UnversionedResource(response);
  }
  
  public static HttpResource resource(URI uri)
  {
    return new URIResource(uri);
  }
  
  public static HttpResource temporaryRedirect(String location)
  {
    return new TemporaryRedirectResource(location);
  }
  
  /**
   * Builds a weak tag only when the connection reports a last-modified time; 0 means unknown and
   * gives null. The 24 bytes are three longs in order: last-modified, content length and the salt.
   * They are digested and Base64-encoded, so a change to either the time or the length changes the
   * tag.
   */
  static String weakETag(URLConnection conn)
    throws IOException
  {
    String etag = null;
    final long lastModified = conn.getLastModified();
    final long contentLength = conn.getContentLength();
    if (lastModified != 0)
    {
      final byte[] bytes = ByteBuffer.allocate(24)
        .putLong(lastModified)
        .putLong(contentLength)
        .putLong(WEAK_ETAG_SALT)
        .array();
      etag = Base64.byteArrayToBase64(Digests.digest(bytes));
    }
    return etag;
  }
  
  private static Entity entity(URI uri)
    throws IOException
  {
    URLConnection conn = null;
    InputStream in = null;
    try
    {
      final URL url = uri.toURL();
      conn = url.openConnection();
      
      boolean hasETag = false;
      boolean hasContentType = false;
      boolean hasContentLength = false;
      final EntityHeadersBuilder headers = Entities.headers();
      final Map<String, List<String>> hdrs = conn.getHeaderFields();
      // The flags record which of the three headers the source already sent; every named header is
      // copied whatever the flags say.
      for(String name : hdrs.keySet())
      {
        if (name != null) // skip the entry without a header name
        {
          if (HttpHeader.ETAG.matches(name))
            hasETag = true;
          if (HttpHeader.CONTENT_TYPE.matches(name))
            hasContentType = true;
          if (HttpHeader.CONTENT_LENGTH.matches(name))
            hasContentLength = true;
          final List<String> values = hdrs.get(name);
          headers.header(name, values);
        }
      }

      // With no ETag header, etag(conn) falls to weakETag, which yields null when the
      // last-modified time is unknown.
      if (!hasETag)
        headers.header(HttpHeader.ETAG, etag(conn));
      
      if (!hasContentType)
      {
        // The type is derived from the URI path through MimeTypes.
        final ContentType contentType = MimeTypes.get(URIs.path(uri));
        headers.header(HttpHeader.CONTENT_TYPE, contentType);
      }

      if (!hasContentLength)
      {
        /* 
         * Content-Length could be -1, indicating that the content length is unknown;
         * so for "static" files it should know the length, but for streams it may not.
         */
        final int contentLength = conn.getContentLength();
        if (contentLength != -1)
          headers.header(HttpHeader.CONTENT_LENGTH, Integer.toString(contentLength));
      }
      
      // the connection is closed with the body
      in = conn.getInputStream();
      return Entities.entity(Closeables.alsoClose(in, conn), headers.build());
    }
    catch (IOException | RuntimeException e)
    {
      Closeables.close(in, conn);
      throw e;
    }
  }
  
  /**
   * Opens a separate connection only to read or derive the tag. An IOException is rethrown
   * unchecked through UnrecoverableException, and the connection is closed in every case.
   */
  private static String etag(URI uri)
  {
    URLConnection conn = null;
    try
    {
      final URL url = uri.toURL();
      conn = url.openConnection();
      return etag(conn);
    } 
    catch(IOException e)
    {
      throw UnrecoverableException.unrecoverable(e);
    }
    finally
    {
      Closeables.close(conn);
    }
  }
  
  private static String etag(URLConnection conn) throws IOException
  {
    String etag = conn.getHeaderField(HttpHeader.ETAG.text());
    if (etag == null)
      etag = weakETag(conn);
    return etag;
  }
  
  private static final class CreatedResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request) throws IOException
    {
      // No body: X-APEX-FORWARD carries the location and X-APEX-STATUS-CODE carries 201.
      return Entities.entity(null, 
        Entities.headers("X-APEX-FORWARD", location,"X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.CREATED.statusCode()))
      );
    }
    
    @Override
    public String version()
    {
      return null;
    }
    
    private CreatedResource(String location)
    {
      this.location = location;
    }
    
    private final String location;
  }
  
  private static final class VersionedResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request) throws IOException
    {
      // Adds the version to the entity through ETags.etagHeader.
      return version != null ? ETags.etagHeader(response, version) : response;
    }
    
    @Override
    public String version()
    {
      return version;
    }
    
    private VersionedResource(String version, Entity response)
    {
      this.version = version;
      this.response = response;
    }
    
    private final Entity response;
    private final String version;
  }
  
  private static final class NoContentResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request) throws IOException
    {
      // Every call returns the same shared NO_CONTENT entity.
      return NO_CONTENT;
    }
    
    @Override
    public String version()
    {
      return null;
    }
  }
  
  private static final class TemporaryRedirectResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request)
      throws IOException
    {
      // No body: the Location header and X-APEX-STATUS-CODE 307 describe the redirect.
      return Entities.entity(null,
        Entities.headers(HttpHeader.LOCATION, location, 
        "X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.TEMPORARY_REDIRECT.statusCode())
        )
      );
    }
    
    @Override
    public String version()
    {
      return null;
    }
    
    private TemporaryRedirectResource(String location)
    {
      this.location = location;
    }
    
    private final String location;
  }
  
  private static final class UnversionedResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request)
    {
      return response;
    }
    
    @Override
    public String version()
    {
      return null;
    }
    
    private UnversionedResource(Entity response)
    {
      this.response = response;
    }
    
    private final Entity response;
  }
  
  private static final class URIResource
    implements HttpResource
  {
    @Override
    public Entity response(RequestEntity request)
      throws IOException
    {
      // Each call opens the URI again, so the entity reflects the source at request time.
      return entity(uri);
    }
    
    @Override
    public String toString()
    {
      return uri.toString();
    }
    
    @Override
    public String version()
    {
      // Computed on every call from a fresh connection, never cached.
      return etag(uri);
    }
    
    private URIResource(URI uri)
    {
      this.uri = uri;
    }
    
    private final URI uri;
  }

  /**
   * Shared 204 entity with no body, its code carried in X-APEX-STATUS-CODE.
   */
  public final static Entity NO_CONTENT = 
    Entities.entity(null,Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.NO_CONTENT.statusCode())));
  
  /**
   * Drawn once when the class loads, so weak tags for the same time and length match only within
   * that lifetime.
   */
  private static long WEAK_ETAG_SALT = Identifiers.rng().nextLong();
}
