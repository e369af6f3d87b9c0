/*
 * Streams a row as a JSON object, writing it as it is read. Each column is a member; a column holding a row is
 * a nested object, one holding rows (an Iterator or Iterable) an array, so the items of a query are read from
 * the database only as the text is consumed. A hyperlink column ("$next") is written as a member without the
 * '$' whose value is {"$ref": link}. Column names the database folded to upper case are written in lower case.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;

public class JSONQueryStream extends InputStream
{
    /**
     * The root object is opened and its frame pushed before any read, so the first fill() writes
     * its members right after the opening brace; the root RowFrame closes it after its last
     * column.
     */
    public JSONQueryStream(ResultRow root, JSONOptions options)
    {
        this.formatter = new JSONFormatter(text, options);
        formatter.startObject();
        frames.push(new RowFrame(root));
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masks to 0..255 so a byte such as 0xFF is not returned as -1, which would mean end of
        // stream.
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // Returns 0 at once, as InputStream requires, without filling and so without pulling rows.
        if (len == 0)
        {
            return 0;
        }
        // fill() returns true only with a non-empty chunk, so this loop runs at most once per
        // call; false means every frame is closed and all text is handed out.
        while (position == chunk.length)
        {
            if (!fill())
            {
                return -1;
            }
        }
        int n = Math.min(len, chunk.length - position);
        System.arraycopy(chunk, position, b, off, n);
        position += n;
        return n;
    }

    private boolean fill() throws IOException
    {
        try
        {
            // Steps one member or element at a time until at least CHUNK characters are buffered
            // or the stack is empty; a single step can overshoot, so a chunk may exceed CHUNK.
            while (text.getBuffer().length() < CHUNK && !frames.isEmpty())
            {
                frames.peek().step();
            }
        }
        catch (RuntimeException e)
        {
            // Failures from rows, iterators or the formatter surface as IOException, the only
            // checked exception read may throw.
            throw new IOException(e.getMessage(), e);
        }
        // The loop above leaves an empty buffer only once the stack is empty, so this is end of
        // stream.
        if (text.getBuffer().length() == 0)
        {
            return false;
        }
        chunk = text.toString().getBytes(StandardCharsets.UTF_8);
        position = 0;
        text.getBuffer().setLength(0);
        return true;
    }

    private void value(Object value)
    {
        // ResultRow is tested before Iterable, so a row that also iterates is written as an
        // object; a pushed frame becomes the top, so the nested value is finished before its
        // parent's next member.
        if (value instanceof ResultRow)
        {
            formatter.startObject();
            frames.push(new RowFrame((ResultRow) value));
        }
        else if (value instanceof Iterator)
        {
            formatter.startArray();
            frames.push(new ArrayFrame((Iterator<?>) value));
        }
        else if (value instanceof Iterable)
        {
            formatter.startArray();
            frames.push(new ArrayFrame(((Iterable<?>) value).iterator()));
        }
        else if (value instanceof Clob)
        {
            formatter.value(ResultRows.convert(value, String.class));
        }
        else
        {
            formatter.value(value);
        }
    }

    private static String memberName(String columnName)
    {
        String name = HyperLinks.isHyperlink(columnName) ? columnName.substring(1) : columnName;
        // "DEPTNO" becomes "deptno" and "$NEXT" becomes "next"; mixed-case "deptNo" stays as it
        // is.
        return name.equals(name.toUpperCase(Locale.ROOT)) ? name.toLowerCase(Locale.ROOT) : name;
    }

    private interface Frame
    {
        void step();
    }

    private final class RowFrame implements Frame
    {
        RowFrame(ResultRow row)
        {
            this.row = row;
        }

        @Override
        public void step()
        {
            // Columns run from 1 to size() inclusive; past the last one the frame pops itself and
            // closes the object.
            if (column > row.size())
            {
                frames.pop();
                formatter.endObject();
                return;
            }
            String name = row.name(column);
            Object value = row.get(column);
            column++;
            formatter.name(memberName(name));
            // Only a text value becomes {"$ref": ...}; a null or other value under a '$' name is
            // written plainly under the stripped name.
            if (HyperLinks.isHyperlink(name) && value instanceof CharSequence)
            {
                formatter.startObject().name(REF).value(value).endObject();
            }
            else
            {
                value(value);
            }
        }

        private final ResultRow row;
        private int column = 1;
    }

    private final class ArrayFrame implements Frame
    {
        ArrayFrame(Iterator<?> elements)
        {
            this.elements = elements;
        }

        @Override
        public void step()
        {
            if (!elements.hasNext())
            {
                frames.pop();
                formatter.endArray();
                return;
            }
            // One element per step, so a lazy iterator advances only when more text is needed.
            value(elements.next());
        }

        private final Iterator<?> elements;
    }

    private static final String REF = "$ref";
    /**
     * Counted in characters before UTF-8 encoding, so a chunk's byte length can differ.
     */
    private static final int CHUNK = 8192;

    private final StringWriter text = new StringWriter();
    private final JSONFormatter formatter;
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Bytes of the current chunk; position counts those handed out, and position == length calls
     * for a new fill.
     */
    private byte[] chunk = new byte[0];
    private int position;
}
