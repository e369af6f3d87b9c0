/*
 * The "header/etag" generator: runs a resource template's ETag query and answers with an empty
 * entity whose ETag header is a digest of the rows the query returned, so the version changes
 * whenever the rows do.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;
import oracle.dbtools.rt.web.HttpHeader;

@Service(
        provides={ResourceGenerator.class}
        ,properties={
                @Property(name="oracle.dbtools.rt.web.ResourceGenerator",value=ResourceTemplatesDispatcher.ETAG_GENERATOR)
                }
)
public class ETagGenerator extends UsesQuery implements ResourceGenerator {

    public Entity generate(ResourceRequest request) throws IOException {
        SQLResource resource = SQLResource.query(request);
        Map<String,?> params = resource.inboundValues();
        Transaction txn = null;
        Iterator<ResultRow> rows = null;
        try {
            txn = jdbc.transaction(request.request().principal());
            rows = query.query(txn, resource.statement(), params, false);
            Digests.Builder digest = Digests.builder();
            while(rows.hasNext()) {
                ResultRow row = rows.next();
                for(int i = 1; i <= row.size(); i++) {
                    Object value = row.get(i);
                    digest.digest(value == null ? "\u0000" : value.toString());
                    digest.digest("\u0001");
                }
                digest.digest("\u0002");
            }
            String version = Base64.byteArrayToBase64(digest.build());
            return Entities.entity(StreamCopy.emptyStream(), Entities.headers(HttpHeader.ETAG, version));
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        } finally {
            Closeables.close(rows, txn);
        }
    }

    @Reference private JDBCCallProvider jdbc;
}
