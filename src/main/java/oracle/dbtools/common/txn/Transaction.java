// A unit of work: closing it commits, unless it was marked for rollback first.
package oracle.dbtools.common.txn;

import java.io.Closeable;

public interface Transaction extends Closeable {

    /** Marks the transaction so that closing it rolls back its work instead of committing it. */
    void rollbackOnly();

    /** Commits (or, if marked, rolls back) and releases the transaction's resources. */
    @Override
    void close();
}
