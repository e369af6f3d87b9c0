/*
 * The store of a tenant's resource modules, with their templates, handlers and parameters, in the
 * wwv_flow_rt$modules, wwv_flow_rt$templates, wwv_flow_rt$handlers and wwv_flow_rt$parameters
 * tables. It also finds the published template that serves a request path, through the tenant's
 * metadata cache when that is enabled.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * One service under three roles: module store, template lookup, and tree storage for TenantEntity
 * graphs. Every statement is bound to the principal's tenant, and every write asks the tenant's
 * cache, if one exists, to invalidate the module it changed.
 */
@Service(provides = { ResourceModules.class, HasResourceTemplates.class, TenantEntityTreeStorage.Store.class })
public class ResourceModules implements HasResourceTemplates, TenantEntityTreeStorage.Store {

	// Source of the transactions that create, update and the loaders below open for themselves.
	@Reference
	private ResourceModulesProvider provider;
	@Reference
	private JDBCCallProvider jdbc;
	@Reference
	private QueryProvider query;
	// Gives the per tenant cache that resourceTemplate reads through, and the cache that writes
	// invalidate.
	@Reference
	private MetadataCaches caches;

	/**
	 * @param principal the principal whose modules are worked on
	 * @return a new transaction on the module store, closed by the caller
	 */
	public Transaction newTransaction(CompoundPrincipal principal) {
		return provider.newTransaction(principal);
	}

	/**
	 * @return the tenant's modules, by name, without their templates
	 */
	public Iterable<ResourceModule> modules(Transaction txn, CompoundPrincipal principal) {
		// Only the tenant id is bound. MODULES returns the module rows in name order, and
		// templates are not loaded.
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal);
		List<ResourceModule> modules = new ArrayList<ResourceModule>();
		// The row iterator is closed in finally, even when mapping a row throws.
		Iterator<ResultRow> rows = query.query(txn, MODULES, params, false);
		try {
			while (rows.hasNext()) {
				modules.add(module(rows.next()));
			}
		} finally {
			Closeables.close(rows);
		}
		return modules;
	}

	/**
	 * @param txn the transaction to read in, or null to read in a transaction of its own
	 * @return the module with its templates, handlers and parameters, or null if the tenant has no
	 *         module of that id
	 */
	public ResourceModule entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		// A null transaction gets one of its own, closed after the recursive call, which always
		// passes a non-null one.
		if (txn == null) {
			Transaction own = newTransaction(principal);
			try {
				return entity(own, principal, id);
			} finally {
				Closeables.close(own);
			}
		}
		// An id of another tenant gives null without querying, as if there were no such module.
		if (!sameTenant(principal, id)) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal, id);
		ResourceModule module = null;
		Iterator<ResultRow> rows = query.query(txn, MODULE, params, false);
		try {
			if (rows.hasNext()) {
				module = module(rows.next());
			}
		} finally {
			Closeables.close(rows);
		}
		// Templates, handlers and parameters are read in the same transaction as the module row.
		if (module != null) {
			loadTemplates(txn, principal, module);
		}
		return module;
	}

	/**
	 * @return the module as a document of {@link ResourceTemplatesProfile#MEDIA_TYPE}
	 */
	public InputStream content(CompoundPrincipal principal, ResourceModule module) {
		// The document is written in full first, so the stream is backed by an in-memory array.
		return new ByteArrayInputStream(ResourceModuleWriter.write(module));
	}

	@Override
	public boolean stores(TenantEntity graph) {
		return graph instanceof ResourceModule;
	}

	@Override
	public TenantIdentifier create(CompoundPrincipal principal, TenantEntity graph) {
		Transaction txn = newTransaction(principal);
		try {
			return create(txn, principal, (ResourceModule) graph);
		} finally {
			Closeables.close(txn);
		}
	}

	@Override
	public void update(CompoundPrincipal principal, TenantIdentifier id, TenantEntity graph) {
		Transaction txn = newTransaction(principal);
		try {
			update(txn, principal, id, (ResourceModule) graph);
		} finally {
			Closeables.close(txn);
		}
	}

	/**
	 * Stores a new module with its templates, handlers and parameters.
	 * 
	 * @return the id of the new module
	 */
	public TenantIdentifier create(Transaction txn, CompoundPrincipal principal, ResourceModule module) {
		// moduleValues stamps updated_on, and created_on copies that same Timestamp, so a new
		// module's two dates are equal.
		Map<String, Object> params = moduleValues(principal, module);
		params.put("created_by", principal.getName());
		params.put("created_on", params.get("updated_on"));
		Number id = insert(txn, INSERT_MODULE, params);
		// Wraps the generated id under ID_COLUMN, the shape JDBCIdentifiers.generatedId reads.
		TenantIdentifier moduleId = JDBCIdentifiers.generatedId(principal, generated(id));
		insertTemplates(txn, principal, id, module);
		// The id is set only after the module and all its templates, handlers and parameters are
		// inserted; if an insert throws, the module keeps its former id.
		module.id(moduleId);
		// Invalidation comes after the writes, so a lookup that reloads the module sees its new
		// content.
		invalidate(principal, moduleId);
		return moduleId;
	}

	/**
	 * Replaces the stored module of that id, its templates, handlers and parameters with the
	 * given ones.
	 */
	public void update(Transaction txn, CompoundPrincipal principal, TenantIdentifier id, ResourceModule module) {
		// Unlike entity, which returns null, and delete, which does nothing, update throws for an
		// id of another tenant.
		if (!sameTenant(principal, id)) {
			throw new IllegalArgumentException("Not a module of this tenant: " + id);
		}
		Map<String, Object> params = moduleValues(principal, module);
		JDBCIdentifiers.bind(params, principal, id);
		// The module row is updated in place, but all children are deleted and inserted again, so
		// templates, handlers and parameters get new ids on every update.
		execute(txn, UPDATE_MODULE, params);
		deleteTemplates(txn, principal, id);
		// Children are keyed by the module's numeric id, taken from the identifier.
		insertTemplates(txn, principal, JDBCIdentifiers.entityId(id), module);
		module.id(id);
		invalidate(principal, id);
	}

	/**
	 * Deletes the module of that id with its templates, handlers and parameters.
	 */
	public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		// An id of another tenant is ignored without touching the database.
		if (!sameTenant(principal, id)) {
			return;
		}
		// Children go first, because DELETE_PARAMETERS and DELETE_HANDLERS find their rows through
		// the module's templates.
		deleteTemplates(txn, principal, id);
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal, id);
		execute(txn, DELETE_MODULE, params);
		invalidate(principal, id);
	}

	/**
	 * Finds the template of the tenant's published modules that serves the path: the path starts
	 * with the module's URI prefix and the rest of it matches the template's pattern. Among several,
	 * the template of the highest priority wins, then the longest prefix.
	 */
	@Override
	public ResourceTemplateMatch resourceTemplate(CompoundPrincipal principal, String path) {
		// A principal with no tenant, or one without an id, matches nothing; the same test decides
		// whether MetadataCaches.get can build a key.
		if (principal == null || path == null || !hasTenant(principal)) {
			return null;
		}
		// get creates the tenant's cache on first use. It is null when caching is disabled, and
		// then each lookup reads the database.
		final MetadataCache cache = caches.get(principal);
		ResourceTemplateMatch best = null;
		// The candidate list holds modules without templates. The prefix test runs first, so only
		// modules whose prefix fits the path have their full graph loaded.
		for (ResourceModule candidate : published(cache, principal)) {
			// With uriPrefix "/hr/", the prefix is "hr/", so path "hr/employees/7" passes and
			// "employees/7" is matched against the templates. An empty or null prefix passes every
			// path.
			String prefix = prefix(candidate.uriPrefix());
			if (!path.startsWith(prefix)) {
				continue;
			}
			// Reloaded by id, so a module deleted or unpublished since the list was built is
			// skipped.
			ResourceModule module = publishedModule(cache, principal, candidate.id());
			if (module == null) {
				continue;
			}
			ResourceTemplateMatch match = ResourceTemplateMatch.match(module, prefix, path.substring(prefix.length()));
			// On equal priority and equal prefix length, better is false and the first match is
			// kept.
			if (match != null && (best == null || better(match, best))) {
				best = match;
			}
		}
		return best;
	}

	// Compares the URI template's full priority, given priority and literal count: 3017 beats 3005
	// even when 3005's module prefix is longer.
	private static boolean better(ResourceTemplateMatch match, ResourceTemplateMatch best) {
		int priority = match.template().uriTemplate().priority();
		int bestPriority = best.template().uriTemplate().priority();
		if (priority != bestPriority) {
			return priority > bestPriority;
		}
		// Only on an exact priority tie does the longer module prefix win: "hr/v2/" beats "hr/".
		return match.modulePrefix().length() > best.modulePrefix().length();
	}

	// Leading slashes are stripped, so "//a/" gives "a/" and null gives "". Paths are compared
	// without a leading slash.
	private static String prefix(String uriPrefix) {
		String prefix = uriPrefix == null ? "" : uriPrefix;
		while (prefix.startsWith("/")) {
			prefix = prefix.substring(1);
		}
		return prefix;
	}

	/*
	 * The tenant's published modules, without their templates.
	 */
	private List<ResourceModule> published(MetadataCache cache, final CompoundPrincipal principal) {
		// The loader is handed to the cache, which decides when to call it. Without a cache, each
		// call reads the database in a transaction of its own.
		if (cache != null) {
			return cache.modules(() -> loadPublished(principal));
		}
		return loadPublished(principal);
	}

	private ResourceModule publishedModule(MetadataCache cache, final CompoundPrincipal principal, final TenantIdentifier id) {
		if (cache != null) {
			return cache.module(id, () -> loadModule(principal, id));
		}
		return loadModule(principal, id);
	}

	private List<ResourceModule> loadPublished(CompoundPrincipal principal) {
		Transaction txn = newTransaction(principal);
		try {
			List<ResourceModule> published = new ArrayList<ResourceModule>();
			for (ResourceModule module : modules(txn, principal)) {
				if (module.published()) {
					published.add(module);
				}
			}
			return published;
		} finally {
			Closeables.close(txn);
		}
	}

	// A null transaction makes entity open and close its own.
	private ResourceModule loadModule(CompoundPrincipal principal, TenantIdentifier id) {
		ResourceModule module = entity(null, principal, id);
		// An unpublished module gives null, so it never serves a path, even when an older module
		// list still names it.
		if (module == null || !module.published()) {
			return null;
		}
		return module;
	}

	private void invalidate(CompoundPrincipal principal, TenantIdentifier id) {
		// getIfPresent never creates a cache, so a write for a tenant that has not been served yet
		// invalidates nothing.
		MetadataCache cache = caches.getIfPresent(principal);
		if (cache != null) {
			cache.invalidateModule(id);
		}
	}

	/**
	 * @return true if the principal holds a tenant with an id, whose modules it may be served
	 */
	static boolean hasTenant(CompoundPrincipal principal) {
		// The same two tests MetadataCaches.key applies before it builds a key.
		TenantPrincipal tenant = TenantPrincipal.tenant(principal);
		return TenantPrincipal.hasTenant(tenant) && TenantPrincipal.id(tenant) != null;
	}

	private static boolean sameTenant(CompoundPrincipal principal, TenantIdentifier id) {
		Number tenant = TenantPrincipal.id(TenantPrincipal.tenant(principal));
		// Both ids are compared as BigInteger, so a Long 5 and a BigDecimal 5.0 are equal. A null
		// id, or a tenant without an id, is never the same tenant.
		return id != null && tenant != null && number(tenant).equals(number(JDBCIdentifiers.id(id)));
	}

	// Goes through the decimal text and truncates any fraction, so 5.9 gives 5. The Number type of
	// the value does not matter.
	private static BigInteger number(Number n) {
		return new java.math.BigDecimal(n.toString()).toBigInteger();
	}

	private static Map<String, Object> generated(Number id) {
		Map<String, Object> generated = new HashMap<String, Object>();
		generated.put(JDBCIdentifiers.ID_COLUMN, id);
		return generated;
	}

	private Map<String, Object> moduleValues(CompoundPrincipal principal, ResourceModule module) {
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal);
		params.put("name", module.name());
		params.put("uri_prefix", module.uriPrefix());
		params.put("parsing_schema", module.parsingSchema());
		params.put("items_per_page", module.itemsPerPage());
		params.put("origins_allowed", ResourceModuleWriter.join(module.originsAllowed()));
		// Stored as "Y" or "N". module reads back anything but "N", null included, as published.
		params.put("published", module.published() ? "Y" : "N");
		params.put("updated_by", principal.getName());
		params.put("updated_on", new Timestamp(System.currentTimeMillis()));
		return params;
	}

	// Each level is inserted before its children because a child row needs its parent's generated
	// id. All rows take the tenant id from the principal, not from the module.
	private void insertTemplates(Transaction txn, CompoundPrincipal principal, Number moduleId, ResourceModule module) {
		Number tenantId = TenantPrincipal.id(TenantPrincipal.tenant(principal));
		for (ResourceTemplate template : module.templates()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("tenant_id", tenantId);
			params.put("module_id", moduleId);
			params.put("pattern", template.uriTemplate().toString());
			// Stores the given priority without the literal count (3017 becomes 3), the value
			// loadTemplates passes back to template.priority.
			params.put("priority", ResourceModuleWriter.priority(template));
			params.put("etag_type", template.etagType().name());
			params.put("etag_query", template.etagQuery());
			Number templateId = insert(txn, INSERT_TEMPLATE, params);
			for (ResourceHandler handler : module.handlers(template)) {
				params = new HashMap<String, Object>();
				params.put("tenant_id", tenantId);
				params.put("template_id", templateId);
				params.put("method", handler.method());
				params.put("source_type", handler.contentType());
				params.put("source", handler.content());
				params.put("items_per_page", handler.itemsPerPage());
				// Always written by name, NONE included, so the null branch in loadTemplates only
				// covers rows written by other means.
				params.put("security_constraint", handler.securityConstraint().name());
				params.put("accept", ResourceModuleWriter.join(java.util.Arrays.asList(handler.acceptableTypes())));
				Number handlerId = insert(txn, INSERT_HANDLER, params);
				for (ResourceParameter parameter : handler.parameters()) {
					params = new HashMap<String, Object>();
					params.put("tenant_id", tenantId);
					params.put("handler_id", handlerId);
					params.put("name", parameter.originalName());
					params.put("bind_name", parameter.bindName());
					params.put("kind", parameter.kind().name());
					params.put("param_type", parameter.typeName());
					params.put("access", parameter.access().name());
					insert(txn, INSERT_PARAMETER, params);
				}
			}
		}
	}

	// Deleted from the innermost table outward: the parameter and handler deletes find their rows
	// by joining through the templates, so those rows must still exist when each runs.
	private void deleteTemplates(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal, id);
		execute(txn, DELETE_PARAMETERS, params);
		execute(txn, DELETE_HANDLERS, params);
		execute(txn, DELETE_TEMPLATES, params);
	}

	// Runs three queries in reverse order: parameters grouped by handler id, then handlers grouped
	// by template id, then templates. Each template is then attached with its handlers. Ids are
	// read as BigInteger so map keys compare by value.
	private void loadTemplates(Transaction txn, CompoundPrincipal principal, ResourceModule module) {
		Map<String, Object> params = new HashMap<String, Object>();
		JDBCIdentifiers.bind(params, principal, module.id());

		Map<BigInteger, List<ResourceParameter>> parameters = new HashMap<BigInteger, List<ResourceParameter>>();
		Iterator<ResultRow> rows = query.query(txn, PARAMETERS, params, false);
		try {
			while (rows.hasNext()) {
				ResultRow row = rows.next();
				// Rows come ordered by p.id, so each handler's parameters keep the order they were
				// inserted in.
				BigInteger handlerId = row.get("handler_id", BigInteger.class);
				List<ResourceParameter> list = parameters.get(handlerId);
				if (list == null) {
					list = new ArrayList<ResourceParameter>();
					parameters.put(handlerId, list);
				}
				list.add(new ResourceParameter(row.get("name", String.class), row.get("bind_name", String.class),
						row.get("kind", ResourceParameter.Kind.class), ResourceParameter.primitiveType(row.get("param_type", String.class)),
						row.get("access", ParameterAccess.class)));
			}
		} finally {
			Closeables.close(rows);
		}

		Map<BigInteger, List<ResourceHandler>> handlers = new HashMap<BigInteger, List<ResourceHandler>>();
		rows = query.query(txn, HANDLERS, params, false);
		try {
			while (rows.hasNext()) {
				ResultRow row = rows.next();
				BigInteger templateId = row.get("template_id", BigInteger.class);
				ResourceHandler.ResourceHandlerBuilder b = ResourceHandler.builder();
				b.method(row.get("method", String.class));
				b.contentType(row.get("source_type", String.class));
				b.content(row.get("source", String.class));
				// A null page size becomes 0, the same as "use the module's".
				Integer itemsPerPage = row.get("items_per_page", Integer.class);
				b.itemsPerPage(itemsPerPage == null ? 0 : itemsPerPage);
				String constraint = row.get("security_constraint", String.class);
				// A stored name that is not a SecurityConstraint constant makes valueOf throw
				// IllegalArgumentException and ends the load.
				b.securityConstraint(constraint == null ? SecurityConstraint.NONE : SecurityConstraint.valueOf(constraint));
				for (String type : ResourceModuleWriter.split(row.get("accept", String.class))) {
					b.acceptableType(type);
				}
				// A handler with no parameter rows finds null here and is built with none.
				List<ResourceParameter> handlerParameters = parameters.get(row.get("id", BigInteger.class));
				if (handlerParameters != null) {
					for (ResourceParameter parameter : handlerParameters) {
						b.parameter(parameter);
					}
				}
				List<ResourceHandler> list = handlers.get(templateId);
				if (list == null) {
					list = new ArrayList<ResourceHandler>();
					handlers.put(templateId, list);
				}
				list.add(b.build());
			}
		} finally {
			Closeables.close(rows);
		}

		// A LinkedHashMap keeps the templates in t.id order, the order in which they were
		// inserted.
		Map<ResourceTemplate, BigInteger> templates = new LinkedHashMap<ResourceTemplate, BigInteger>();
		rows = query.query(txn, TEMPLATES, params, false);
		try {
			while (rows.hasNext()) {
				ResultRow row = rows.next();
				ResourceTemplate template = new ResourceTemplate();
				template.id(JDBCIdentifiers.valueOf(row, "security_group_id", "id"));
				template.parentId(module.id());
				template.pattern(row.get("pattern", String.class));
				Integer priority = row.get("priority", Integer.class);
				template.priority(priority == null ? 0 : priority);
				String etagType = row.get("etag_type", String.class);
				// HASH gives the empty query and QUERY the stored one. Any other value, NONE or
				// null, leaves etagQuery uncalled.
				if (ResourceTemplate.ETagType.HASH.name().equals(etagType)) {
					template.etagQuery("");
				} else if (ResourceTemplate.ETagType.QUERY.name().equals(etagType)) {
					template.etagQuery(row.get("etag_query", String.class));
				}
				templates.put(template, row.get("id", BigInteger.class));
			}
		} finally {
			Closeables.close(rows);
		}
		for (Map.Entry<ResourceTemplate, BigInteger> template : templates.entrySet()) {
			List<ResourceHandler> list = handlers.get(template.getValue());
			// A template with no handler rows still joins the module, with an empty handler list.
			module.add(template.getKey(), list == null ? new ArrayList<ResourceHandler>() : list);
		}
	}

	private static ResourceModule module(ResultRow row) {
		ResourceModule module = new ResourceModule();
		module.id(JDBCIdentifiers.valueOf(row, "security_group_id", "id"));
		module.name(row.get("name", String.class));
		module.uriPrefix(row.get("uri_prefix", String.class));
		module.parsingSchema(row.get("parsing_schema", String.class));
		Integer itemsPerPage = row.get("items_per_page", Integer.class);
		module.itemsPerPage(itemsPerPage == null ? 0 : itemsPerPage);
		module.originsAllowed(ResourceModuleWriter.split(row.get("origins_allowed", String.class)));
		// Anything but "N", null included, counts as published.
		module.published(!"N".equals(row.get("published", String.class)));
		module.privilegeId(row.get("privilege_id", Number.class));
		return module;
	}

	private Number insert(Transaction txn, Statement stmt, Map<String, Object> params) {
		// The statement runs as an insert that returns ID_COLUMN, read back from the result map.
		Object id = execute(txn, stmt, params, JDBCIdentifiers.ID_COLUMN).get(JDBCIdentifiers.ID_COLUMN);
		if (id == null) {
			// A missing key marks the transaction rollback-only before throwing, so earlier
			// inserts in the same transaction cannot be committed.
			txn.rollbackOnly();
			throw new IllegalStateException("No " + JDBCIdentifiers.ID_COLUMN + " generated by: " + stmt);
		}
		return number((Number) id);
	}

	/**
	 * Runs the statement, as an insert that hands back the generated key columns when any are named.
	 */
	private Map<String, Object> execute(Transaction txn, Statement stmt, Map<String, Object> params, String... generatedKeys) {
		JDBCCall call = null;
		try {
			// With no key names it runs as a plain call; otherwise it runs as an insert returning
			// those generated columns.
			call = generatedKeys.length == 0 ? jdbc.call(txn, stmt) : jdbc.insert(txn, stmt, generatedKeys);
			call.bind(params);
			return call.execute();
		} catch (SQLException e) {
			// Any failure, SQL or runtime, marks the transaction rollback-only before it
			// propagates. SQLException is wrapped in an unchecked JDBCException.
			txn.rollbackOnly();
			throw JDBCException.wrap(e);
		} catch (RuntimeException e) {
			txn.rollbackOnly();
			throw e;
		} finally {
			Closeables.close(call);
		}
	}

	// The text ends inside the where clause, so MODULES appends its ordering and MODULE appends
	// the id condition.
	private static final String MODULE_COLUMNS = "select m.id, m.name, m.uri_prefix, m.parsing_schema, m.items_per_page, "
			+ "m.origins_allowed, m.published, m.privilege_id, m.security_group_id from wwv_flow_rt$modules m where m.security_group_id = :tenant_id";

	private static final Statement MODULES = StatementBuilder.query().append(MODULE_COLUMNS).append(" order by m.name")
			.parameter("tenant_id", Number.class).build();

	private static final Statement MODULE = StatementBuilder.query().append(MODULE_COLUMNS).append(" and m.id = :id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	private static final Statement TEMPLATES = StatementBuilder.query()
			.append("select t.id, t.security_group_id, t.pattern, t.priority, t.etag_type, t.etag_query from wwv_flow_rt$templates t "
					+ "where t.module_id = :id and t.security_group_id = :tenant_id order by t.id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	private static final Statement HANDLERS = StatementBuilder.query()
			.append("select h.id, h.template_id, h.method, h.source_type, h.source, h.items_per_page, h.security_constraint, h.accept "
					+ "from wwv_flow_rt$handlers h, wwv_flow_rt$templates t "
					+ "where h.template_id = t.id and t.module_id = :id and t.security_group_id = :tenant_id order by h.id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	// Every query and delete below also filters on the tenant through the template's
	// security_group_id, so an id of another tenant matches nothing.
	private static final Statement PARAMETERS = StatementBuilder.query()
			.append("select p.handler_id, p.name, p.bind_name, p.kind, p.param_type, p.access "
					+ "from wwv_flow_rt$parameters p, wwv_flow_rt$handlers h, wwv_flow_rt$templates t "
					+ "where p.handler_id = h.id and h.template_id = t.id and t.module_id = :id and t.security_group_id = :tenant_id order by p.id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	// The id column is left out so the database generates it; insert reads it back as ID_COLUMN.
	private static final Statement INSERT_MODULE = StatementBuilder.call()
			.append("insert into wwv_flow_rt$modules (security_group_id, name, uri_prefix, parsing_schema, items_per_page, "
					+ "origins_allowed, published, created_by, created_on, updated_by, updated_on) values (:tenant_id, :name, "
					+ ":uri_prefix, :parsing_schema, :items_per_page, :origins_allowed, :published, :created_by, :created_on, "
					+ ":updated_by, :updated_on)")
			.parameter("tenant_id", Number.class).parameter("name").parameter("uri_prefix").parameter("parsing_schema")
			.parameter("items_per_page", Integer.class).parameter("origins_allowed").parameter("published")
			.parameter("created_by").parameter("created_on", Timestamp.class).parameter("updated_by")
			.parameter("updated_on", Timestamp.class).build();

	private static final Statement UPDATE_MODULE = StatementBuilder.call()
			.append("update wwv_flow_rt$modules set name = :name, uri_prefix = :uri_prefix, parsing_schema = :parsing_schema, "
					+ "items_per_page = :items_per_page, origins_allowed = :origins_allowed, published = :published, "
					+ "updated_by = :updated_by, updated_on = :updated_on where id = :id and security_group_id = :tenant_id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).parameter("name").parameter("uri_prefix")
			.parameter("parsing_schema").parameter("items_per_page", Integer.class).parameter("origins_allowed")
			.parameter("published").parameter("updated_by").parameter("updated_on", Timestamp.class).build();

	private static final Statement DELETE_MODULE = StatementBuilder.call()
			.append("delete from wwv_flow_rt$modules where id = :id and security_group_id = :tenant_id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	private static final Statement INSERT_TEMPLATE = StatementBuilder.call()
			.append("insert into wwv_flow_rt$templates (security_group_id, module_id, pattern, priority, etag_type, etag_query) "
					+ "values (:tenant_id, :module_id, :pattern, :priority, :etag_type, :etag_query)")
			.parameter("tenant_id", Number.class).parameter("module_id", Number.class).parameter("pattern")
			.parameter("priority", Integer.class).parameter("etag_type").parameter("etag_query").build();

	private static final Statement INSERT_HANDLER = StatementBuilder.call()
			.append("insert into wwv_flow_rt$handlers (security_group_id, template_id, method, source_type, source, items_per_page, "
					+ "security_constraint, accept) values (:tenant_id, :template_id, :method, :source_type, :source, :items_per_page, "
					+ ":security_constraint, :accept)")
			.parameter("tenant_id", Number.class).parameter("template_id", Number.class).parameter("method")
			.parameter("source_type").parameter("source").parameter("items_per_page", Integer.class)
			.parameter("security_constraint").parameter("accept").build();

	private static final Statement INSERT_PARAMETER = StatementBuilder.call()
			.append("insert into wwv_flow_rt$parameters (security_group_id, handler_id, name, bind_name, kind, param_type, access) "
					+ "values (:tenant_id, :handler_id, :name, :bind_name, :kind, :param_type, :access)")
			.parameter("tenant_id", Number.class).parameter("handler_id", Number.class).parameter("name").parameter("bind_name")
			.parameter("kind").parameter("param_type").parameter("access").build();

	// Parameters are found through the module's handlers and templates, which is why this must run
	// before DELETE_HANDLERS.
	private static final Statement DELETE_PARAMETERS = StatementBuilder.call()
			.append("delete from wwv_flow_rt$parameters where handler_id in (select h.id from wwv_flow_rt$handlers h, "
					+ "wwv_flow_rt$templates t where h.template_id = t.id and t.module_id = :id and t.security_group_id = :tenant_id)")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	private static final Statement DELETE_HANDLERS = StatementBuilder.call()
			.append("delete from wwv_flow_rt$handlers where template_id in (select t.id from wwv_flow_rt$templates t "
					+ "where t.module_id = :id and t.security_group_id = :tenant_id)")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();

	private static final Statement DELETE_TEMPLATES = StatementBuilder.call()
			.append("delete from wwv_flow_rt$templates where module_id = :id and security_group_id = :tenant_id")
			.parameter("tenant_id", Number.class).parameter("id", Number.class).build();
}
