// Reads the columns of a row one after the other.
package oracle.dbtools.common.query;

public final class ColumnIterator {

    public ColumnIterator(ResultRow row) {
        this.row = row;
    }

    /** @return the next column's value converted to the type */
    public <T> T next(Class<T> type) {
        return row.get(++index, type);
    }

    private final ResultRow row;
    private int index;
}
