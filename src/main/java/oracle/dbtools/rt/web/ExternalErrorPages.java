// Error pages of the site's own: with the setting error.externalPath naming a folder, the file <status code>.html
// there is the page for that status, its {statusCode}, {statusMessage} and {reasons} placeholders filled in.
package oracle.dbtools.rt.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * Every page depends on the single folder field: when it is null, no external page is used;
 * otherwise the page for a status is one file in that folder.
 */
final class ExternalErrorPages {

    /**
     * A null configuration, a missing setting or a blank path leaves the folder null, which
     * switches external pages off. Otherwise the trimmed path is used, so " /srv/errors " names
     * /srv/errors.
     */
    static ExternalErrorPages externalErrorPages(Configuration conf) {
        String path = conf == null ? null : conf.get(EXTERNAL_PATH);
        return new ExternalErrorPages(path == null || path.trim().isEmpty() ? null : new File(path.trim()));
    }

    boolean hasExternalErrorPage(HttpStatusCode statusCode) {
        // The folder test runs first, so a switched-off instance never touches the file system.
        // The page must be a regular file, so a directory named 404.html does not count.
        return folder != null && page(statusCode).isFile();
    }

    Entity errorPage(HttpStatusCode statusCode, String reasonsHtml) throws IOException {
        // The stream is closed in the finally block whether or not reading the whole file into a
        // string succeeds.
        InputStream in = new FileInputStream(page(statusCode));
        String text;
        try {
            text = StreamCopy.string(in);
        } finally {
            Closeables.close(in);
        }
        // {statusCode} gets statusCode.toString(), {statusMessage} gets message(), and {reasons}
        // gets reasonsHtml as the caller passed it.
        String html = new Template(text).encode("statusCode", statusCode.toString(), "statusMessage",
                statusCode.message(), "reasons", reasonsHtml);
        return Entities.entity(StreamCopy.toInputStream(html),
                Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.HTML));
    }

    private File page(HttpStatusCode statusCode) {
        // The file is named after the numeric code, so status 404 reads <folder>/404.html.
        return new File(folder, statusCode.statusCode() + ".html");
    }

    private ExternalErrorPages(File folder) {
        this.folder = folder;
    }

    private final File folder;

    private static final String EXTERNAL_PATH = "error.externalPath";
}
