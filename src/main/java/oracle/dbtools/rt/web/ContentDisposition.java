// Builds Content-Disposition headers.
package oracle.dbtools.rt.web;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;

/**
 * Static helpers only; the private constructor keeps it from being created.
 */
public final class ContentDisposition {

    /** Content-Disposition: attachment; filename="name"; filename*=UTF-8''name (the second for non-ASCII names). */
    public static EntityHeaders contentDispositionAttachmentHeader(String fileName) {
        // The bare attachment token comes first, and the same file name is passed unchanged to
        // both the plain and the extended parameter, so quoting and encoding are left to the
        // builder.
        HttpHeaderValue value = HttpHeaderValue.builder().noValueParameter("attachment")
                .parameter("filename", fileName).extendedParameter("filename", fileName).build();
        return Entities.headers("Content-Disposition", value.toString());
    }

    private ContentDisposition() {
    }
}
