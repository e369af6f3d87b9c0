/*
 * Serves a single database value as an HTTP entity. generate builds a query from the request and
 * runs it in a transaction for the caller's principal, then turns the first result row into an
 * entity whose body is the second column and whose content type is the first. The query overloads
 * either hand back an open transaction holding at least one row, or close everything and throw, so
 * generate only has to close resources on its own failure path. On success the transaction and row
 * iterator are passed along with the entity instead of being closed, because the body may still be
 * read from them.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.Principal;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.jdbc.SQLCloser;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.web.ContentDisposition;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;
import oracle.sql.CLOB;
import oracle.xdb.XMLType;

@Service(
        provides={ResourceGenerator.class,LobGenerator.class}
        ,properties={
                @Property(name="oracle.dbtools.rt.web.ResourceGenerator",value=LobGenerator.TYPE)
                ,@Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel",value="Media Resource")
                ,@Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription",value="Generate a resource from a result set "
                        +"having a single row and two columns. The first column specifies the "
                        +"MIME type of the resource. The second column contains the content of " 
                        +"the resource.")
                ,@Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample",value="select mime_type,content from media where path=:path")
                }
)
public class LobGenerator extends UsesQuery implements ResourceGenerator {
    // Only the first row is read and any further rows are ignored. An empty result never reaches
    // this method, because the private query throws not found first.
    public Entity generate(ResourceRequest request) throws IOException {
        SQLResource resource = SQLResource.query(request);
        Map<String,?> params = resource.inboundValues();
        Statement stmt = resource.statement();
        CompoundPrincipal principal = request.request().principal();
        String[] preferredContentType = request.preferredContentType();
        String base = Requests.documentBase(request.request());

        Entity entity = null;
        Transaction txn = null;
        Iterator<ResultRow> rows = null;
        try {
            Pair<Transaction,Iterator<ResultRow>> result = query(principal,stmt,params);
            txn = result.first();
            rows = result.second();

            ResultRow row = rows.next();
            entity = generateResource(base,preferredContentType,row);
            // Rows and transaction are passed to Entities.alsoClose rather than closed here, since
            // a stream in the content can still be read after this method returns.
            entity = Entities.alsoClose(entity, rows,txn);
            return entity;
        } catch (SQLException e) {
            // If generateResource fails, entity is still null, so rows and txn are closed here
            // directly.
            Closeables.close(entity,rows,txn);
            throw JDBCException.wrap(e);
        } catch (IOException | RuntimeException e) {
            Closeables.close(entity,rows,txn);
            throw e;
        }
    }

    // Columns are read by 1-based position: column 1 is the MIME type, column 2 the content and an
    // optional column 3 a file name. For example, the row ("image/png", a binary stream,
    // "logo.png") yields Content-Type image/png plus an attachment Content-Disposition naming
    // logo.png.
    protected Entity generateResource(String base,String[] preferredContentType,ResultRow row) throws IOException,SQLException {
        ContentType contentType = ContentType.contentType(row.get(1,String.class));
        String name = null;
        if(row.size()>=3)
            name = row.get(3,String.class);
        Object obj = row.get(2);
        InputStream content = null;
        // The content column is turned into an InputStream. Streams are used as they are,
        // character data is encoded with Text.defaultCharset, and any other type fails with an
        // internal error.
        if(obj instanceof InputStream)
            content = (InputStream)obj;
        else if(obj instanceof Reader) {
            Reader reader = (Reader)obj;
            content = ReaderStream.stream(reader,Text.defaultCharset());
        }
        else if(obj instanceof String)
            content = StreamCopy.toInputStream((String)obj);
        else if(obj instanceof SQLXML) {
            SQLXML xml = (SQLXML)obj;
            content = xml.getBinaryStream();
            // The SQLXML object is passed to Closeables.alsoClose together with the stream, so
            // that its release goes with the stream's.
            content = Closeables.alsoClose(content, xml);
        }
        else if(obj instanceof XMLType) {
            XMLType xml = (XMLType)obj;
            // An XMLType is read through its CLOB character stream and then encoded the same way
            // as a Reader column.
            CLOB clob = xml.getClobVal();
            Reader r = clob.getCharacterStream();
            content = ReaderStream.stream(r, Text.defaultCharset());
            content = Closeables.alsoClose(content, xml);
        }
        else
            throw WebException.internalError(null);

        EntityHeadersBuilder builder = Entities.headers();
        if(!NullOrEmpty.nullOrEmpty(preferredContentType))
            builder.header("X-APEX-PREFERRED-CONTENT-TYPE",preferredContentType);
        builder.header(HttpHeader.CONTENT_TYPE,contentType);
        // the document's URI, against which the transcoders resolve its links (Requests.documentBase)
        builder.headers(Entities.headers("X-APEX-BASE",base,"X-APEX-PATH",""));
        if(!NullOrEmpty.nullOrEmpty(name))
            builder.headers(ContentDisposition.contentDispositionAttachmentHeader(name));

        // The returned entity is the result of transcoders.transform, not the raw entity built
        // here.
        return transcoders.transform(Entities.entity(content,builder.build()));
    }

    // Opens a transaction for principal and runs stmt in it. On success the caller owns both the
    // transaction and the iterator and must close them. A SQLException closes whatever was opened
    // and is rethrown wrapped as a JDBCException.
    protected Pair<Transaction,Iterator<ResultRow>> query(Principal principal,Statement stmt,Map<String, ?> params) {
        JDBCTransaction txn = null;
        Iterator<ResultRow> rows = null;
        try {
            txn = jdbc.transaction(principal);
            rows = query(txn,stmt,params);
            return Pair.pair(txn,rows);
        }
        catch(SQLException e) {
            Closeables.close(rows,txn);
            throw JDBCException.wrap(e);
        }
    }

    private Iterator<ResultRow> query(JDBCTransaction txn,Statement stmt,Map<String, ?> params) {
        Iterator<ResultRow> rows = null;
        try {
            rows = this.query.query(txn, stmt, params, false);
            // An empty result closes the cursor and the transaction before signalling not found,
            // so generate never receives an empty iterator.
            if(!rows.hasNext()) {
                Closeables.close(rows,txn);
                throw WebException.notFound();
            }
            return rows;
        }
        catch(JDBCException e) {
            Closeables.close(rows,txn);
            throw e;
        }
    }

    @Reference private JDBCCallProvider jdbc;
    @Reference private Transcoders transcoders;
    public static final String TYPE = "resource/lob";

    // Closer for XMLType values that calls XMLType.close. It is registered with Closeables in the
    // static block below, and generateResource passes XMLType objects to Closeables.alsoClose.
    private static final SQLCloser<XMLType> XMLTYPES = new SQLCloser<XMLType>(XMLType.class) {
        protected void closeSQLType(XMLType closeable) throws SQLException {
            closeable.close();
        }
    };

    static {
        Closeables.register(XMLTYPES);
    }
}
