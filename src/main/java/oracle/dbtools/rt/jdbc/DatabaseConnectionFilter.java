package oracle.dbtools.rt.jdbc;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.config.db.DatabasePoolConfig;
import oracle.dbtools.common.config.db.PoolMap;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;

/**
 * Adapts a {@link javax.servlet.http.HttpServletRequest} to a
 * {@link PoolMap}. If the incoming request does not match any of the
 * filtering rules specified in {@link DatabasePoolConfig} then the request
 * is returned as-is.
 * <p>
 * The caller should use
 * {@link DatabaseConnectionFilter#applyDatabaseConnectionInfo(HttpServletRequest)}
 * to obtain a filtered request.
 *
 */
public class DatabaseConnectionFilter extends HttpServletRequestWrapper
{
	private final String    contextPath;
	private final PoolMap  poolMap;
	private final JDBCPrincipal jdbcPrincipal;
	private final String    pathInfo;
	private final String    tenantIdentifier;

	/**
	 * The name of the request attribute containing the pool map.
	 */
	public static final String POOL_MAP_ATTRIBUTE = "DatabaseConnectionFilter.poolMap";

	/**
	 * The name of the request attribute containing
	 * {@link JDBCPrincipal}.
	 */
	public static final String JDBC_PRINCIPAL_ATTRIBUTE = "jdbcPrincipal";

	/**
	 * The name of the request attribute containing
	 * a specific application workspace identifier.
	 */
	public static final String TENANT_IDENTIFIER_ATTRIBUTE = "tenantIdentifier";

	/**
	 * Constructs a new database connection filter.
	 * 
	 * @param sreq  the servlet request
	 * @param pool_info the pool matching the servlet request
	 */
	private DatabaseConnectionFilter(HttpServletRequest sreq, PoolMap pool_info)
	{
		super(sreq);
        String context_path = sreq.getContextPath();
        String uri = uri(sreq);
		String pool_identifier = pool_info.poolIdentifier(context_path, uri);
		contextPath = pool_info.contextPath(context_path, uri);
		pathInfo    = pool_info.pathInfo(context_path, uri);
		jdbcPrincipal = jdbcProvider().principal(pool_identifier);
		tenantIdentifier = pool_info.workspaceIdentifier();
		poolMap = pool_info;
	}

	public PoolMap poolMap()
	{
		return poolMap;
	}

	@Override
	public String getPathInfo()
	{
		return pathInfo;
	}

	@Override
	public String getContextPath()
	{
		return contextPath;
	}

	@Override
	public Object getAttribute(String name)
	{
		if (JDBC_PRINCIPAL_ATTRIBUTE.equals(name)) {
			return jdbcPrincipal;
		}

		if (TENANT_IDENTIFIER_ATTRIBUTE.equals(name)) {
			return tenantIdentifier;
		}
		if (POOL_MAP_ATTRIBUTE.equals(name)) {
			return poolMap;
		}
		return super.getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames()
	{
		Enumeration<String> names = super.getAttributeNames();
		List<String>        in    = Collections.list(names);

		Iterables.add(in, Iterables.iterable(
				POOL_MAP_ATTRIBUTE,
				JDBC_PRINCIPAL_ATTRIBUTE,
				TENANT_IDENTIFIER_ATTRIBUTE));

		return Iterators.enumeration(in.iterator());
	}

	private JDBCCallProvider jdbcProvider()
	{
		return ServiceLocator.acquire(JDBCCallProvider.class);
	}

	/*
	 * Tries to find a pool that matches the request.
	 */
	private static PoolMap poolInfo(HttpServletRequest sreq)
	{
		return DatabasePoolConfig.getInstance().getPoolInfo(
				sreq.getContextPath(),
				uri(sreq));
	}

    private static String uri(HttpServletRequest req)
    {
        StringBuffer uri = req.getRequestURL();
        String query_string = req.getQueryString();
        if (query_string != null) {
            uri.append('?');
            uri.append(query_string);
        }
        return uri.toString();
    }

	private static void debug(HttpServletRequest sreq, CharSequence message)
	{
		DiagnosticContext diagnostics = diagnosticContext(sreq);
		diagnostics.log(message);
	}
	
	private static DiagnosticContext diagnosticContext(HttpServletRequest req)
	{
		try {
			Diagnostics diagnostics = ServiceLocator.acquire(Diagnostics.class);
			return diagnostics.diagnosticContext(req);
		} catch (Throwable e) {
			LOG.fine(e);
			return DiagnosticContext.DISABLED;
		}
	}
	
	/**
	 * Apply a {@link PoolMap} to a
	 * {@link javax.servlet.http.HttpServletRequest}. The incoming servlet
	 * request is filtered through the pool configured for that request. If the
	 * request does not match any of the configured filters the request is
	 * returned verbatim.
	 * <p>
	 * If a request matches one of the configured filters this method
	 * encapsulates the request in another request object that provides additional
	 * information about the database connection. For example,
	 * {@link HttpServletRequest#getContextPath()} will return the context path
	 * determined by the matching pool.
	 * Secondly, there are a number of
	 * {@link HttpServletRequest#getAttribute(String) attributes} that are added
	 * to the request. See {@link #POOL_MAP_ATTRIBUTE},
	 * {@link #JDBC_PRINCIPAL_ATTRIBUTE} and
	 * {@link #TENANT_IDENTIFIER_ATTRIBUTE}.
	 * 
	 * @param request an ordinary servlet request
	 * @return a servlet request with database connection information
	 */
	public static HttpServletRequest applyDatabaseConnectionInfo(HttpServletRequest request)
	{
		try {
			// Try to map the incoming request to a pool and return the
			// request unchanged if no pool was found.
			PoolMap pool_info = poolInfo(request);
			if (pool_info == null) {
				debug(request, "Could not find any database pool to use for this request");
                return request;
            }
			
			debug(request, "Mapping request to database pool: " + pool_info);
			// Wrap the request
			return new DatabaseConnectionFilter(request, pool_info);
		} catch (ConnectionPoolException e) {
			LOG.warning(e);
			// Return request as-is if we failed to initialise the filter.
			return request;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DatabaseConnectionFilter [contextPath=");
		builder.append(contextPath);
		builder.append(", pathInfo=");
		builder.append(pathInfo);
		builder.append(", jdbcPrincipal=");
		builder.append(jdbcPrincipal);
		builder.append(", tenantIdentifier=");
		builder.append(tenantIdentifier);
		builder.append("]");
		return builder.toString();
	}

	private final static Log LOG = Log.get(DatabaseConnectionFilter.class);
}
