// One row of a result: its columns by 1-based index or by (case-insensitive) name.
package oracle.dbtools.common.query;

public interface ResultRow {

    /** @return the number of columns */
    int size();

    /** @return the name of the column at the 1-based index */
    String name(int index);

    /** @return the value of the column at the 1-based index */
    Object get(int index);

    /** @return the value of the column at the 1-based index, converted to the type */
    default <T> T get(int index, Class<T> type) {
        return ResultRows.convert(get(index), type);
    }

    /** @return the value of the named column converted to the type, or null if there is no such column */
    default <T> T get(String column, Class<T> type) {
        for (int i = 1; i <= size(); i++) {
            if (name(i).equalsIgnoreCase(column)) {
                return get(i, type);
            }
        }
        return null;
    }
}
