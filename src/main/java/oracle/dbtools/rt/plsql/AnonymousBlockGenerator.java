/*
 * Serves a request by running a PL/SQL anonymous block as the resource statement. generate gathers
 * the inputs and binds them together with two content-type values. Those inputs are HTML form
 * fields, JSON fields, multipart text fields plus the first file part, or the raw body. It then
 * opens a transaction, initialises OWA on it, executes the block, and returns either the OWA page
 * or a JSON object of the block's outbound values. activate must run before generate because it
 * creates the OracleWebAccess helper from the injected JDBC provider. On a SQL or runtime failure
 * the transaction is marked rollback-only and closed; on success it is closed together with the
 * response entity.
 */
package oracle.dbtools.rt.plsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.json.JSONPayload;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.VirusScanner;
import oracle.dbtools.rt.web.fileupload.FileUploadEntity;

import org.apache.commons.fileupload.FileItemStream;

@Service(properties = {
        @Property(
                name = "oracle.dbtools.rt.web.ResourceGenerator",
                value = "plsql/block"),
        @Property(
                name = "oracle.dbtools.rt.web.ResourceGeneratorLabel",
                value = "PL/SQL Block"),
        @Property(
                name = "oracle.dbtools.rt.web.ResourceGeneratorDescription",
                value = "Handle a request using the supplied PL/SQL anonymous block"),
        @Property(
                name = "oracle.dbtools.rt.web.ResourceGeneratorExample",
                value = "begin insert into media values(:path,:contentType,:body); end;"),})
public class AnonymousBlockGenerator implements ResourceGenerator {

    @Reference
    private JDBCCallProvider jdbc;

    // Not injected; it is built in activate from jdbc.
    private OracleWebAccess owa;

    @Reference
    private VirusScanner scanner;

    public static final String ANONYMOUS_BLOCK_TYPE = "plsql/block";

    @Override
    public Entity generate(ResourceRequest request) throws IOException {
        // The call is always closed in the finally block. The transaction is closed by rollback on
        // failure, or later together with the response.
        JDBCCall call = null;
        JDBCTransaction txn = null;
        Entity response = null;
        try {
            SQLResource resource = SQLResource.call(request);
            boolean isForm = Requests.isHtmlForm(request.request());
            boolean isMultipart = FileUploadEntity.isMultipartContent(request.request());
            boolean isJson = JSONPayload.isJson(request.request());

            // Whether the block references :body. When it does, form and JSON bodies are not
            // parsed into fields, and the request content is handed over as a stream instead.
            boolean isBodyUsed = resource.statement().usesParameters(BODY);
            String contentType = null;
            InputStream body = null;
            List<Pair<String, Object>> formFields = null;
            // content_type and contentType are both declared and later receive the same value, so
            // the block may use either name.
            resource.parameter(CONTENT_TYPE, String.class, ParameterAccess.IN);
            resource.parameter(OLD_CONTENT_TYPE, String.class, ParameterAccess.IN);

            // Each value of a repeated form field becomes its own pair. Each pair is declared as
            // an IN parameter of its value's runtime class.
            if (isForm && !isBodyUsed) {
                FormFields fields = Requests.formFields(request.request());
                formFields = new ArrayList<>();
                for (String name : fields) {
                    for (String value : fields.values(name)) {
                        formFields.add(Pair.pair(name, (Object) value));
                    }
                }

                for (Pair<String, Object> formField : formFields) {
                    resource.parameter(formField.first(),
                            formField.second().getClass(), ParameterAccess.IN);
                }
            } else if (isJson && !isBodyUsed) {
                formFields = JSONPayload.toFields(request.request());
            } else {
                if (isMultipart) {
                    formFields = new ArrayList<>();
                    FileUploadEntity uploads = FileUploadEntity.fileUpload(request.request());
                    // Text parts are read fully into strings, and parts whose value is null are
                    // skipped. The first non-text part supplies the content type and body stream
                    // and ends the loop, so any later parts are never read.
                    for (Iterator<FileItemStream> items = uploads.iterator(); items
                            .hasNext();) {
                        FileItemStream upload = items.next();
                        if (upload.isFormField()) {
                            String name = upload.getFieldName();
                            String value = null;
                            InputStream text = null;
                            try {
                                text = upload.openStream();
                                value = StreamCopy.string(text);
                            } finally {
                                Closeables.close(text);
                            }
                            if (value != null) {
                                formFields.add(Pair.pair(name, (Object) value));
                            }
                            continue;
                        }
                        contentType = upload.getContentType();
                        body = upload.openStream();
                        break;
                    }
                } else {
                    // For a non-multipart request the content type comes from the request header
                    // when present, and the whole request body is the stream.
                    ContentType requestContentType = request.request().contentType();
                    if (requestContentType != null) {
                        contentType = requestContentType.toString();
                    }
                    body = request.request().body();
                }

                // BODY is declared only when the block uses it. Otherwise any body stream
                // collected above is never bound.
                if (isBodyUsed) {
                    resource.parameter(BODY, InputStream.class, ParameterAccess.IN);
                }
            }

            // The resource's inbound value map is filled in directly. Fields are put after the
            // content-type entries, so a field named content_type would replace the computed
            // value.
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) resource.inboundValues();
            params.put(CONTENT_TYPE, contentType);
            params.put(OLD_CONTENT_TYPE, contentType);
            if (formFields != null) {
                for (Pair<String, Object> formField : formFields) {
                    params.put(formField.first(), formField.second());
                }
            }

            // The body passes through the virus scanner, and the scanned stream is what gets
            // bound.
            if (isBodyUsed) {
                body = scan(body);
                params.put(BODY, body);
            }

            Requests.log(request.request(), "Calling: " + resource.statement() + " with: " + params);
            // The order matters. The transaction is opened first, OWA is initialised on it, and
            // then the block runs on that same transaction so it sees the OWA environment.
            txn = jdbc.transaction(request.request().principal());
            owa.init(txn, request.request());
            call = jdbc.call(txn, resource.statement());
            call.bind(params);
            Map<String, Object> outboundValues = call.execute();

            // Splits the block's results into response headers and the remaining outbound
            // parameters.
            Pair<EntityHeaders, Map<String, Object>> responseValues =
                    resource.outboundValues(outboundValues);
            Map<String, Object> responseParameters = responseValues.second();
            EntityHeaders responseHeaders = responseValues.first();

            // With no outbound parameters, the response is the page the block produced through
            // OWA, read back by owa.response and merged with any headers.
            if (responseParameters.isEmpty()) {
                response = Entities.merge(owa.response(txn), responseHeaders);
            } else {
                // Otherwise the outbound parameters become a JSON object, and a JSON Content-Type
                // is added.
                responseHeaders =
                        Entities.merge(responseHeaders,
                                Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
                // For form and multipart submissions, an X-APEX-FORWARD header from the block also
                // sets X-APEX-STATUS-CODE to the FOUND status code.
                if (isForm || isMultipart) {
                    EntityHeader forward = responseHeaders.header("X-APEX-FORWARD");
                    if (forward != null) {
                        responseHeaders =
                                Entities.merge(
                                        responseHeaders,
                                        Entities.headers("X-APEX-STATUS-CODE",
                                                Integer.toString(HttpStatusCode.FOUND
                                                        .statusCode())));
                    }
                }
                AcceptFormatting contentFormatting =
                        AcceptFormatting.contentFormatting(request.request());
                JSONOptions options = JSONOptions.configure(contentFormatting.parameters());
                InputStream json = toJson(options, responseParameters);
                response = Entities.entity(json, responseHeaders);
            }

            // The transaction is closed only when the response is closed, so a body stream that
            // still reads from the database stays usable until the consumer finishes.
            return Entities.alsoClose(response, txn);
        } catch (SQLException e) {
            rollback(txn);
            throw JDBCException.wrap(e);
        } catch (RuntimeException e) {
            rollback(txn);
            throw e;
        } finally {
            Closeables.close(call);
        }
    }

    // Must run before generate, because owa is otherwise null.
    protected void activate(ServiceProperties props) throws Exception {
        owa = new OracleWebAccess(jdbc);
    }

    private InputStream scan(InputStream content) {
        return scanner.scan(content);
    }

    // An empty map yields an empty stream. Otherwise each entry becomes one property of a single
    // JSON object, in the map's key order.
    private InputStream toJson(JSONOptions options, Map<String, Object> results) {
        if (results.isEmpty()) {
            return StreamCopy.emptyStream();
        }

        JSONBuilder b = JSONBuilder.o(options);
        for (String name : results.keySet()) {
            Object value = results.get(name);
            b.p(name, value);
        }
        return new ByteArrayInputStream(JSONBuilder.toByteArray(b.options(), b.build()));
    }

    // txn is null when the failure happened before the transaction was opened, and then nothing is
    // done.
    private static void rollback(Transaction txn) {
        if (txn != null) {
            txn.rollbackOnly();
            Closeables.close(txn);
        }
    }

    // Named constants:
    // --------------------------------------------------------------------------

    static final String BODY = "body";
    // Same value as OLD_CONTENT_TYPE, under the snake_case name.
    static final String CONTENT_TYPE = "content_type";
    private static final String OLD_CONTENT_TYPE = "contentType";
}
