// Rows of one page of a longer result.
package oracle.dbtools.common.query;

public interface Paginated {

    /** @return the offset of the page the rows belong to */
    long pageOffset();
}
