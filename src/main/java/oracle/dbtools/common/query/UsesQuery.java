// Base class of services that run queries: the QueryProvider is injected into 'query'.
package oracle.dbtools.common.query;

import oracle.dbtools.common.service.model.Reference;

public abstract class UsesQuery {

    protected UsesQuery() {
    }

    @Reference
    protected QueryProvider query;
}
