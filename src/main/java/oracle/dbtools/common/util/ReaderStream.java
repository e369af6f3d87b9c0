// A byte stream of a character stream's text, encoded in a character set.
package oracle.dbtools.common.util;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.input.ReaderInputStream;

public final class ReaderStream {

    private ReaderStream() {
    }

    public static InputStream stream(Reader reader, Charset charset) {
        return new ReaderInputStream(reader, charset);
    }
}
