/*
 * Connects an HTTP request to the OWA environment in the database over a transaction supplied by
 * the caller. init turns the request into CGI-style name/value pairs and runs OWAStatement.INIT
 * with them. response later runs GET_PAGE, reads header lines from the front of the generated page
 * up to the first blank line, and returns the rest as the body. If the page is flagged as a file,
 * the body is replaced by a BLOB or BFILE download stream. init must run before the caller's
 * statement, and response after it, on the same transaction.
 */
package oracle.dbtools.rt.plsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCProxyPrincipal;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

class OracleWebAccess {

  OracleWebAccess(JDBCCallProvider jdbc) {
    this.jdbc = jdbc;
  }

  public void init(Transaction txn, RequestEntity request) throws SQLException {
    OWA.Headers hdrs = getHeaders(request);
    init(txn, hdrs);
  }

  public Entity response(Transaction txn) throws SQLException {
    JDBCCall page = null;
    try {
      // GET_PAGE takes no binds. Its results are read by the keys lob, text, is_file and doc_info.
      page = jdbc.call(txn, OWAStatement.GET_PAGE.stmt());
      page.bind(Collections.<String, Object>emptyMap());
      Map<String, Object> results = page.execute();

      InputStream content;
      try {
        // The character LOB is preferred and converted to bytes with the default charset. When no
        // LOB is returned, the plain text value is used instead.
        content = getStream(results);
        if (content == null) {
          content = StreamCopy.toInputStream((String) results.get("text"));
        }
        // Header lines are taken from the front of content, and body then reuses content. The body
        // therefore relies on the headers having been read off the stream first.
        EntityHeaders headers = consumeHeaders(content);
        InputStream body = content;
        // parseBoolean treats null or any value other than "true" as false. For a file, the rest
        // of the page text is discarded in favour of the download stream.
        boolean isFile = Boolean.parseBoolean((String) results.get("is_file"));
        if (isFile) {
          String docInfo = (String) results.get("doc_info");
          body = download(jdbc, txn, docInfo);
        }
        return Entities.entity(body, headers);
      } catch (IOException e) {
        throw WebException.internalError(e);
      }
    } finally {
      Closeables.close(page);
    }
  }

  private OWA.Headers getHeaders(RequestEntity request) {
    // The URI is rebuilt from base plus path. SCRIPT_NAME is everything before the last slash and
    // PATH_INFO is the last slash onward, so "/ords/app/f" gives "/ords/app" and "/f".
    URI uri = URIs.create(request.base() + request.path());
    String path = URIs.path(uri);
    OWA.Headers _header = new OWA.Headers();
    EntityHeaders hdrs = request.headers();
    // Every request header is copied as-is, with one entry per value, and the CGI variables below
    // are appended after them.
    for (String name : hdrs) {
      EntityHeader hdr = hdrs.header(name);

      for (String value : hdr.values()) {
        _header.addHeader(name, value);
      }
    }
    _header.addHeader("APEX_LISTENER_VERSION", Version.INSTANCE.getVersion());
    _header.addHeader("DAD_NAME", "");
    _header.addHeader("DOC_ACCESS_PATH", "");
    _header.addHeader("DOCUMENT_TABLE", "");
    _header.addHeader("GATEWAY_IVERSION", "3");
    _header.addHeader("GATEWAY_INTERFACE", "CGI/1.1");
    _header.addHeader("HTTP_ACCEPT", value(hdrs, "accept"));
    _header.addHeader("HTTP_ACCEPT_ENCODING", value(hdrs, "accept-encoding"));
    _header.addHeader("HTTP_ACCEPT_LANGUAGE", value(hdrs, "accept-language"));
    _header.addHeader("HTTP_ACCEPT_CHARSET", value(hdrs, "accept-charset"));
    _header.addHeader("HTTP_COOKIE", value(hdrs, "cookie"));
    _header.addHeader("HTTP_IF_MODIFIED_SINCE", value(hdrs, "if-modified-since"));
    _header.addHeader("HTTP_IF_NONE_MATCH", value(hdrs, "if-none-match"));
    // HTTP_HOST carries ":port" only when the request is not on a standard port.
    if (Requests.isStandardPort(request)) {
      _header.addHeader("HTTP_HOST", uri.getHost());
    } else {
      _header.addHeader("HTTP_HOST", uri.getHost() + ":" + uri.getPort());
    }
    _header.addHeader("HTTP_ORACLE_ECID", "");
    _header.addHeader("HTTP_PORT", normalizePort(uri) + "");
    _header.addHeader("HTTP_REFERER", value(hdrs, "referer"));
    _header.addHeader("HTTP_USER_AGENT", value(hdrs, "user-agent"));
    _header.addHeader("PATH_ALIAS", " ");
    _header.addHeader("PATH_INFO", path.substring(path.lastIndexOf("/")));
    _header.addHeader("PLSQL_GATEWAY", "WebDb");
    _header.addHeader("QUERY_STRING", uri.getQuery());
    // The client address comes from the X-APEX-REMOTE-ADDRESS request header rather than from the
    // connection.
    _header.addHeader("REMOTE_ADDR", value(hdrs, "X-APEX-REMOTE-ADDRESS"));
    String remoteUser = remoteUser(request);
    _header.addHeader("REMOTE_USER", remoteUser);
    _header.addHeader("REQUEST_CHARSET", "AL32UTF8");
    _header.addHeader("REQUEST_IANA_CHARSET", Text.defaultEncoding());
    _header.addHeader("REQUEST_METHOD", request.method());
    _header.addHeader("REQUEST_PROTOCOL", uri.getScheme());
    _header.addHeader("REQUEST_SCHEME", uri.getScheme());
    _header.addHeader("SCRIPT_NAME", path.substring(0, path.lastIndexOf("/")));
    _header.addHeader("SCRIPT_PREFIX", "");
    _header.addHeader("SERVER_NAME", uri.getHost());
    _header.addHeader("SERVER_PORT", normalizePort(uri) + "");
    _header.addHeader("SERVER_PROTOCOL", "1.1");
    _header.addHeader("SERVER_SOFTWARE", "Resource-Templates");
    _header.addHeader("WEB_AUTHENT_PREFIX", " ");
    return _header;
  }

  private int normalizePort(URI uri) {
    int serverPort = uri.getPort();
    if (-1 == serverPort) {
      if ("https".equals(uri.getScheme())) {
        return 443;
      } else {
        return 80;
      }
    } else {
      return serverPort;
    }
  }

  private InputStream getStream(Map<String, Object> results) {
    Reader charStream = (Reader) results.get("lob");
    if (charStream == null)
      return null;
    return ReaderStream.stream(charStream, Text.defaultCharset());
  }

  /**
   * OWA receives the headers as a count plus parallel arrays of names and values.
   */
  private void init(Transaction txn, OWA.Headers hdrs) throws SQLException {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("num_headers", hdrs.getSize());
    parameters.put("header_names", hdrs.getNames());
    parameters.put("header_values", hdrs.getValues());

    JDBCCall init = null;
    try {
      init = jdbc.call(txn, OWAStatement.INIT.stmt());
      init.bind(parameters);
      init.execute();
    } finally {
      Closeables.close(init);
    }
  }

  /**
   * Precedence is the request's remote user, then the JDBC proxy user, then the JDBC principal
   * name. The result is null when none of them exists.
   */
  protected static String remoteUser(RequestEntity request) {
    String remoteUser = Requests.remoteUser(request);
    String jdbcProxyUser = JDBCProxyPrincipal.jdbcProxyUser(request.principal());
    String jdbcUser = jdbcUserName(request.principal());
    if (remoteUser == null) {
      if (jdbcProxyUser == null) {
        remoteUser = jdbcUser;
      } else {
        remoteUser = jdbcProxyUser;
      }
    }
    return remoteUser;
  }

  /**
   * docInfo must be non-null. "B" selects the BLOB download, "F" the BFILE download, and any other
   * value throws IllegalArgumentException.
   */
  static InputStream download(JDBCCallProvider jdbc, Transaction txn, String docInfo)
      throws SQLException, IOException {
    if (docInfo.equals("B")) {
      return download(jdbc, txn, OWAStatement.DOWNLOAD_BLOB.stmt());
    }
    if (docInfo.equals("F")) {
      return download(jdbc, txn, OWAStatement.DOWNLOAD_BFILE.stmt());
    }
    throw new IllegalArgumentException("docInfo type not understood" + docInfo);
  }

  private static EntityHeaders consumeHeaders(InputStream content) {
    return Entities.headers(headers(content));
  }

  /**
   * If binding or execution fails, the call is closed before the exception is rethrown.
   */
  private static InputStream download(JDBCCallProvider jdbc, Transaction txn, Statement stmt)
      throws SQLException {
    JDBCCall download = jdbc.call(txn, stmt);
    Map<String, Object> results;
    try {
      download.bind(Collections.<String, Object>emptyMap());
      results = download.execute();
    } catch (SQLException | RuntimeException e) {
      Closeables.close(download);
      throw e;
    }
    // The returned stream also closes the download call.
    InputStream content = (InputStream) results.get("content");
    return Closeables.alsoClose(content, download);
  }

  /**
   * The iterator is lazy and reads content one line per step. A null stream is rejected at once
   * with a NullPointerException.
   */
  private static Iterator<EntityHeader> headers(final InputStream content) {
    if (null == content)
      throw new NullPointerException();

    return new AbstractIterator<EntityHeader>() {
      @Override
      protected EntityHeader advance() {
        EntityHeader header = null;
        // After the blank separator line, every further call returns null without reading.
        if (!finished) {
          // Advance until we fill `header`, or know that we're finished.
          while (header == null) {
            String line = nextLine();

            // OWA headers are separated from body by a blank line.
            if (line.isEmpty()) {
              finished = true;
              return null;
            }

            // Skip lines that do not appear to contain headers.
            int delimiter = line.indexOf(':');
            if (delimiter == -1)
              continue;

            // Get header name and value - remove leading/trailing whitespace.
            String name = line.substring(0, delimiter).trim();
            String value = line.substring(delimiter + 1).trim();

            // Convert Status header to X-APEX-STATUS-CODE header
            if ("Status".equalsIgnoreCase(name)) {
              name = "X-APEX-STATUS-CODE";
              value = Integer.toString(HttpStatusCode.statusCode(value).statusCode());
            }

            // Skip headers we do not want to repeat in HTTP response.
            EntityHeader hdr = Entities.header(name, value);
            if (ignored(hdr))
              continue;
            header = hdr;
          }
        }
        return header;
      }

      // Reads byte by byte up to '\n' or end of stream, and trim then drops a trailing '\r'. At
      // end of stream the result is empty, which the caller treats as the header separator.
      private String nextLine() {
        try {
          StringBuilder line = new StringBuilder();
          boolean eol = false; // end of line
          int data = content.read();
          while (!eol) {
            if (-1 == data || '\n' == data) {
              eol = true;
            } else {
              line.append((char) data);
              data = content.read();
            }
          }
          return line.toString().trim();
        } catch (IOException e) {
          throw WebException.internalError(e);
        }
      }

      private boolean finished = false;
    };
  }

  /**
   * Content-Length and X-ORACLE-IGNORE headers from the page are dropped from the response
   * headers.
   */
  private static boolean ignored(EntityHeader header) {
    return header.matches(HttpHeader.CONTENT_LENGTH) || header.matches("X-ORACLE-IGNORE");
  }

  /**
   * Returns null when the compound principal holds no JDBCPrincipal.
   */
  private static String jdbcUserName(final CompoundPrincipal principal) {

    JDBCPrincipal jdbc = principal.principal(JDBCPrincipal.class);
    if (jdbc == null)
      return null;

    return jdbc.getName();
  }

  /**
   * Returns the named header's value, or null when the request lacks that header.
   */
  private static String value(EntityHeaders hdrs, String name) {
    EntityHeader hdr = hdrs.header(name);
    if (hdr != null) {
      return hdr.value();
    }
    return null;
  }

  private final JDBCCallProvider jdbc;
}
