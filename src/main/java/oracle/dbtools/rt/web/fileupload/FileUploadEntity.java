// The parts of a multipart/form-data request, read one after another as streams (commons-fileupload streaming API).
package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;

import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * All iterators returned by iterator() share one FileItemIterator, so the parts can be walked only
 * once and in order. Under the commons-fileupload streaming API, a part's stream must be read
 * before the iteration moves on to the next part.
 */
public final class FileUploadEntity implements Iterable<FileItemStream> {

    /** True for a POST or PUT whose body is multipart. */
    public static boolean isMultipartContent(RequestEntity request) {
        String method = request.method();
        // HttpMethod.equals ignores case, so "post" passes. Any other method, such as PATCH, gives
        // false whatever its content type.
        if (!HttpMethod.POST.equals(method) && !HttpMethod.PUT.equals(method)) {
            return false;
        }
        EntityHeader type = request.headers().header(HttpHeader.CONTENT_TYPE);
        // The prefix test accepts both "multipart/form-data; boundary=..." and "multipart/mixed".
        return type != null && type.value() != null && type.value().toLowerCase().startsWith("multipart/");
    }

    public static FileUploadEntity fileUpload(final RequestEntity request) throws IOException {
        final EntityHeader type = request.headers().header(HttpHeader.CONTENT_TYPE);
        // The character encoding comes from the X-APEX-CHARSET header, not from the charset
        // parameter of Content-Type. It is null when that header is absent.
        final EntityHeader charset = request.headers().header("X-APEX-CHARSET");
        final EntityHeader length = request.headers().header(HttpHeader.CONTENT_LENGTH);
        UploadContext context = new UploadContext() {
            @Override
            public String getCharacterEncoding() {
                return charset == null ? null : charset.value();
            }

            @Override
            public String getContentType() {
                return type == null ? null : type.value();
            }

            @Override
            @Deprecated
            public int getContentLength() {
                // This narrows the long length to an int; the unknown value -1 stays -1.
                return (int) contentLength();
            }

            @Override
            public long contentLength() {
                try {
                    // A missing or non-numeric Content-Length gives -1, meaning unknown. For
                    // example, " 1024 " is trimmed to 1024, while "abc" gives -1.
                    return length == null ? -1 : Long.parseLong(length.value().trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // The raw request body is read only as the item iterator advances.
                return request.body();
            }
        };
        try {
            // The library starts reading the multipart body here. A malformed request, such as one
            // with no boundary, becomes a 400 Bad Request with the library's exception as its
            // cause.
            return new FileUploadEntity(new FileUpload().getItemIterator(context));
        } catch (FileUploadException e) {
            throw WebException.badRequest().cause(e);
        }
    }

    @Override
    public Iterator<FileItemStream> iterator() {
        return new Iterator<FileItemStream>() {
            @Override
            public boolean hasNext() {
                // hasNext can read from the body to find the next boundary, so it can fail. Format
                // errors become 400, and I/O errors are wrapped unchecked because Iterator methods
                // cannot throw checked exceptions.
                try {
                    return items.hasNext();
                } catch (FileUploadException e) {
                    throw WebException.badRequest().cause(e);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public FileItemStream next() {
                // Checking first means an exhausted iterator throws NoSuchElementException, as the
                // Iterator contract expects.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                try {
                    return items.next();
                } catch (FileUploadException e) {
                    throw WebException.badRequest().cause(e);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private FileUploadEntity(FileItemIterator items) {
        this.items = items;
    }

    private final FileItemIterator items;
}
