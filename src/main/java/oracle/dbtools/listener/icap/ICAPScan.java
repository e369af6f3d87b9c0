/*
 * An ICAP client (RFC 3507) that has content scanned by a virus scanning ICAP service. The content
 * is sent as the body of an HTTP response in a RESPMOD request. The service answers 204 when it
 * leaves the content unchanged (clean); a 200 that reports an infection or violation, or replaces
 * the content by a non-2xx HTTP response, means the content is infected.
 *
 * Settings of its own, in the global configuration: icap.server (host; none set means content is
 * not scanned), icap.port (default 1344), icap.service (the service path, default virus_scan).
 */
package oracle.dbtools.listener.icap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Log;

public final class ICAPScan {

    private ICAPScan() {
    }

    /**
     * Scans the content.
     *
     * @param content the content to scan, read to its end and closed
     * @return the content to use in place of {@code content}
     * @throws InfectedFileException if the scanner finds the content infected
     * @throws UnavailableException if the scanner cannot be reached or answers an error
     */
    public static InputStream scanStream(InputStream content) throws InfectedFileException {
        String server = setting(SERVER, null);
        if (server == null || server.trim().isEmpty() || content == null) {
            return content;
        }
        server = server.trim();
        int port = Integer.parseInt(setting(PORT, DEFAULT_PORT).trim());
        String service = setting(SERVICE, DEFAULT_SERVICE).trim();

        byte[] body;
        try {
            body = read(content);
        } catch (IOException e) {
            throw new UnavailableException("Could not read the content to scan", e);
        }
        scan(server, port, service, body);
        return new ByteArrayInputStream(body);
    }

    private static void scan(String server, int port, String service, byte[] body) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(server, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(request(server, port, service, body));
            out.flush();
            InputStream in = socket.getInputStream();
            String statusLine = readLine(in);
            Map<String, String> icapHeaders = readHeaders(in);
            int status = statusCode(statusLine, "ICAP/");
            if (status == 204) {
                return;
            }
            if (status != 200) {
                throw new UnavailableException("The virus scanner answered: " + statusLine, null);
            }
            String threat = icapHeaders.get("x-infection-found");
            if (threat == null) {
                threat = icapHeaders.get("x-violations-found");
            }
            if (threat != null) {
                LOG.info("Infected content: " + threat);
                throw new InfectedFileException(threat(threat));
            }
            // the service replaced the content: infected unless it kept a successful response
            String encapsulated = icapHeaders.get("encapsulated");
            if (encapsulated != null && encapsulated.contains("res-hdr")) {
                String httpStatusLine = readLine(in);
                int httpStatus = statusCode(httpStatusLine, "HTTP/");
                if (httpStatus < 200 || httpStatus > 299) {
                    throw new InfectedFileException(null);
                }
            }
        } catch (IOException e) {
            throw new UnavailableException("The virus scanner at " + server + ":" + port + " is unavailable", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.finest(e);
            }
        }
    }

    private static byte[] request(String server, int port, String service, byte[] body) {
        String httpHeaders = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\n\r\n";
        byte[] httpHeaderBytes = httpHeaders.getBytes(StandardCharsets.US_ASCII);
        StringBuilder icap = new StringBuilder();
        icap.append("RESPMOD icap://").append(server).append(':').append(port).append('/').append(service)
                .append(" ICAP/1.0\r\n");
        icap.append("Host: ").append(server).append(':').append(port).append("\r\n");
        icap.append("Allow: 204\r\n");
        icap.append("Connection: close\r\n");
        icap.append("Encapsulated: res-hdr=0, res-body=").append(httpHeaderBytes.length).append("\r\n");
        icap.append("\r\n");
        ByteArrayOutputStream request = new ByteArrayOutputStream(body.length + 512);
        request.writeBytes(icap.toString().getBytes(StandardCharsets.US_ASCII));
        request.writeBytes(httpHeaderBytes);
        if (body.length > 0) {
            request.writeBytes((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            request.writeBytes(body);
            request.writeBytes(CRLF);
        }
        request.writeBytes("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return request.toByteArray();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                if (line.length() == 0) {
                    throw new IOException("The virus scanner closed the connection");
                }
                break;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static int statusCode(String statusLine, String protocol) throws IOException {
        String[] parts = statusLine.split(" ");
        if (parts.length < 2 || !parts[0].startsWith(protocol)) {
            throw new IOException("Not a " + protocol + " status line: " + statusLine);
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Not a " + protocol + " status line: " + statusLine, e);
        }
    }

    /** The threat name in {@code Type=0; Resolution=2; Threat=Name;} */
    private static String threat(String header) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.regionMatches(true, 0, "Threat=", 0, 7)) {
                return part.substring(7).trim();
            }
        }
        return header;
    }

    private static byte[] read(InputStream content) throws IOException {
        try {
            return content.readAllBytes();
        } finally {
            content.close();
        }
    }

    private static String setting(String key, String defaultValue) {
        String value = GlobalConfiguration.globalConfiguration().get(key);
        return value == null ? defaultValue : value;
    }

    private static final byte[] CRLF = { '\r', '\n' };
    private static final String DEFAULT_PORT = "1344";
    private static final String DEFAULT_SERVICE = "virus_scan";
    private static final Log LOG = Log.get(ICAPScan.class);
    private static final String PORT = "icap.port";
    private static final String SERVER = "icap.server";
    private static final String SERVICE = "icap.service";
    private static final int TIMEOUT = 30000;
}
