// An input stream that reads the byte chunks a Chunker produces, one after the other; closing it
// closes the chunker.
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ChunkedInputStream extends InputStream {

    /** Produces the chunks of a stream. */
    public interface Chunker extends Iterator<byte[]>, Closeable {
    }

    public ChunkedInputStream(Chunker chunker) {
        this.chunker = chunker;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Masking with 0xff maps the signed byte to 0..255, so a byte can never be confused with
        // -1 for end of stream.
        return chunk[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 without pulling a chunk, even at end of stream.
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A read never spans chunks. For example, with 3 bytes left and len 10, it returns 3, and
        // the next read starts the next chunk.
        int n = Math.min(len, chunk.length - pos);
        System.arraycopy(chunk, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() {
        // Only the rest of the current chunk is counted; the chunker is never asked for more.
        return chunk == null ? 0 : chunk.length - pos;
    }

    @Override
    public void close() throws IOException {
        chunk = null;
        chunker.close();
    }

    private boolean fill() {
        // The loop passes over empty chunks, so a zero-length array does not end the stream early.
        while (chunk == null || pos >= chunk.length) {
            if (!chunker.hasNext()) {
                chunk = null;
                return false;
            }
            chunk = chunker.next();
            pos = 0;
        }
        return true;
    }

    private final Chunker chunker;
    private byte[] chunk;
    private int pos;
}
