// Stream copying and conversion helpers; text is in the default character set (UTF-8).
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;

public final class StreamCopy {

    private StreamCopy() {
    }

    /** The text as a stream of its bytes. */
    public static InputStream toInputStream(String text) throws IOException {
        return new ByteArrayInputStream(Text.getBytes(text));
    }

    /** Reads the rest of the stream as text. */
    public static String string(InputStream in) throws IOException {
        return IOUtils.toString(in, Text.defaultCharset());
    }

    /** A stream that has nothing to read. */
    public static InputStream emptyStream() {
        return ClosedInputStream.CLOSED_INPUT_STREAM;
    }

    /** A view of the stream whose close() leaves the stream open. */
    public static InputStream uncloseable(InputStream in) {
        return CloseShieldInputStream.wrap(in);
    }

    /** Copies the rest of the input to the output. */
    public static void drain(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }
}
