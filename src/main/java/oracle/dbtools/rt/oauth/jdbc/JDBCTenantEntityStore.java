/*
 * Keeps one kind of tenant entity in a table through its JDBCEntityStatements: lists, reads,
 * deletes, and (as a TenantEntityTreeStorage store) creates and updates entities, each with the
 * rows that belong to it. Subclasses map rows to entities and entities to bind values. Work runs
 * on the APEX listener pool of the request's tenant.
 */
package oracle.dbtools.rt.oauth.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatements;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.web.WebException;

public abstract class JDBCTenantEntityStore<T extends TenantEntity> implements TenantEntityTreeStorage.Store {

    protected JDBCTenantEntityStore(final Class<T> type, final JDBCEntityStatements statements) {
        this.type = type;
        this.statements = statements;
    }

    public Transaction newTransaction(final CompoundPrincipal principal) {
        try {
            return jdbc.transaction(ApexListenerJDBCPrincipal.apexListener(principal));
        } catch (final SQLException e) {
            throw JDBCException.wrap(e);
        }
    }

    /**
     * @return the entities the principal may see
     */
    public List<T> entities(final Transaction txn, final CompoundPrincipal principal) {
        return query(txn, principal, statements.entities(), parameters(principal, null));
    }

    /**
     * @param txn the transaction to use, or {@code null} to use one of its own
     * @return the entity, or {@code null} if the principal may not see it or it does not exist
     */
    public T entity(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {
        if (txn == null) {
            final Transaction own = newTransaction(principal);
            try {
                return entity(own, principal, id);
            } finally {
                Closeables.close(own);
            }
        }
        final List<T> matches = query(txn, principal, statements.entityById(), parameters(principal, id));
        return matches.isEmpty() ? null : matches.get(0);
    }

    public void delete(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {
        try {
            deleteChildren(txn, principal, id);
            execute(txn, statements.delete(), parameters(principal, id));
        } catch (final SQLException e) {
            txn.rollbackOnly();
            throw JDBCException.wrap(e);
        }
    }

    @Override
    public boolean stores(final TenantEntity graph) {
        return type.isInstance(graph);
    }

    @Override
    public TenantIdentifier create(final CompoundPrincipal principal, final TenantEntity graph) {
        final T entity = type.cast(graph);
        final Transaction txn = newTransaction(principal);
        JDBCCall insert = null;
        try {
            final Map<String, Object> parameters = parameters(principal, null);
            parameters.putAll(values(principal, entity));
            final Statement stmt = statements.insert();
            // an insert that hands its key back as an OUT value is run as a call
            insert = stmt.usesParameters(JDBCIdentifiers.ID_COLUMN) ? jdbc.call(txn, stmt)
                    : jdbc.insert(txn, stmt, JDBCIdentifiers.ID_COLUMN);
            insert.bind(parameters);
            final TenantIdentifier id = JDBCIdentifiers.generatedId(principal, insert.execute());
            if (id == null) {
                // nothing was stored, for example the entity it refers to does not exist
                throw WebException.badRequest();
            }
            children(txn, principal, id, entity);
            return id;
        } catch (final SQLException e) {
            txn.rollbackOnly();
            throw JDBCException.wrap(e);
        } catch (final RuntimeException e) {
            txn.rollbackOnly();
            throw e;
        } finally {
            Closeables.close(insert, txn);
        }
    }

    @Override
    public void update(final CompoundPrincipal principal, final TenantIdentifier id, final TenantEntity graph) {
        final T entity = type.cast(graph);
        final Transaction txn = newTransaction(principal);
        try {
            final Map<String, Object> parameters = parameters(principal, id);
            parameters.putAll(values(principal, existing(txn, principal, id, entity)));
            execute(txn, statements.update(), parameters);
            deleteChildren(txn, principal, id);
            children(txn, principal, id, entity);
        } catch (final SQLException e) {
            txn.rollbackOnly();
            throw JDBCException.wrap(e);
        } catch (final RuntimeException e) {
            txn.rollbackOnly();
            throw e;
        } finally {
            Closeables.close(txn);
        }
    }

    /**
     * @return the entity the row holds
     */
    protected abstract T entity(Transaction txn, CompoundPrincipal principal, ResultRow row);

    /**
     * @return the values the insert and update statements bind for the entity
     */
    protected abstract Map<String, Object> values(CompoundPrincipal principal, T entity);

    /**
     * Stores the rows that belong to a stored entity.
     */
    protected void children(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id,
            final T entity) throws SQLException {
    }

    /**
     * Deletes the rows that belong to a stored entity.
     */
    protected void deleteChildren(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id)
            throws SQLException {
    }

    /**
     * @return the entity an update stores in place of the one stored under {@code id}
     */
    protected T existing(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id,
            final T update) {
        return update;
    }

    protected final void execute(final Transaction txn, final Statement stmt, final Map<String, Object> parameters)
            throws SQLException {
        JDBCCall call = null;
        try {
            call = jdbc.call(txn, stmt);
            call.bind(parameters);
            call.execute();
        } finally {
            Closeables.close(call);
        }
    }

    protected final List<T> query(final Transaction txn, final CompoundPrincipal principal, final Statement stmt,
            final Map<String, Object> parameters) {
        final List<T> entities = new ArrayList<T>();
        final Iterator<ResultRow> rows = jdbc.query(txn, stmt, parameters, false);
        try {
            while (rows.hasNext()) {
                final T entity = entity(txn, principal, rows.next());
                // the tenant's own entities, or the internal ones
                JDBCIdentifiers.verify(principal, entity.id(), false);
                entities.add(entity);
            }
        } finally {
            Closeables.close(rows);
        }
        return entities;
    }

    protected final Iterator<ResultRow> rows(final Transaction txn, final Statement stmt,
            final Map<String, Object> parameters) {
        return jdbc.query(txn, stmt, parameters, false);
    }

    /**
     * @return the tenant, the creator and (if any) the entity id as binds
     */
    protected static Map<String, Object> parameters(final CompoundPrincipal principal, final TenantIdentifier id) {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        JDBCIdentifiers.bind(parameters, principal, id);
        parameters.put(CREATED_BY, principal.getName());
        return parameters;
    }

    protected static final String CREATED_BY = "created_by";

    @Reference
    private JDBCCallProvider jdbc;

    private final JDBCEntityStatements statements;
    private final Class<T> type;
}
