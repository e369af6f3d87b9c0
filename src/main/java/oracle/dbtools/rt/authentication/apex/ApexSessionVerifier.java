/*
 * Verifies a request against an existing APEX session named in the APEX session header. When that
 * session belongs to a user, it authorizes the user with their workspace groups as roles. verify
 * collects all request headers, the session header and the request principal through callbacks,
 * and builds a CGI-style header set from them. It passes that set, with the application and
 * session ids, to a PL/SQL block that replays the session in the database and reports the session
 * user. Roles are then fetched in a second call over the tenant's APEX listener connection. No
 * principal or no header gives an unknown result. A header that is present but malformed, or that
 * names no valid session user, gives not-authorized with no challenge.
 */
package oracle.dbtools.rt.authentication.apex;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.AllHeadersCallback;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.web.CustomHttpHeader;
import oracle.dbtools.rt.web.HttpHeader;

@Service(priority=1)
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class ApexSessionVerifier extends SessionVerifierBase implements RealmAuthenticator  {

	@Override
	public AuthenticationResult verify(CallbackHandler callbackHandler) {
		CompoundPrincipalCallback cp = new CompoundPrincipalCallback();
		HeaderCallback s = new HeaderCallback(CustomHttpHeader.APEX_SESSION);
		AllHeadersCallback h = new AllHeadersCallback();
		// All three callbacks are filled in one call before any value is read, and the header set
		// is built even when the session header is absent.
		callback(callbackHandler, new Callback [] {h, s, cp});
		OWA.Headers hdrs = getHeaders(h.getHeaders());
		CompoundPrincipal requestPrincipal = cp.getPrincipal();
		String explicit = s.getValue();
		if (requestPrincipal != null) {
			// header value is "<applicationId>,<sessionId>"
			String[] segments = EMPTY;
			// Once a non-empty header is present, anything short of a verified user ends in
			// not-authorized rather than unknown. "100,200" splits into application 100 and
			// session 200. "100" alone has one segment and is rejected. Segments after the second
			// are ignored.
			if (!NullOrEmpty.nullOrEmpty(explicit)) {
				segments = Text.commaDelimited(explicit);
				if (!NullOrEmpty.nullOrEmpty(segments) && segments.length>1) {
					String applicationId = segments[0];
					String sessionId = segments[1];
					final String user = verify(requestPrincipal,applicationId,sessionId,hdrs);
					String[] roles = EMPTY;
					if (user != null) {
						/* get users roles */
						roles = roles(requestPrincipal, user);
						return authorize(callbackHandler,user,roles);
					}
				}
				return AuthenticationResult.notAuthorized(Challenges.NO_CHALLENGE);
			}
		}
		return AuthenticationResult.unknown();
	}

	/**
	 * Multiple Cookie header values are joined into one string, so "a=1" and "b=2" become "a=1;
	 * b=2". No cookies yields null.
	 */
	private String cookies(Iterable<String> cookies) {
		if (NullOrEmpty.nullOrEmpty(cookies)) {
			return null;
		}
		return Iterables.join(cookies, "; ");
	}

	/**
	 * Copies every request header value, then appends fixed CGI variables that the block hands to
	 * owa.init_cgi_env. The cookie and accept variables come from the request; the rest are
	 * constants or null.
	 */
	private OWA.Headers getHeaders(MultiAssociativeArray<String, String> hdrs) {
		OWA.Headers _header = new OWA.Headers();
		for (String name : hdrs) {
			for (String value : hdrs.values(name)) {
				_header.addHeader(name,value);
			}
		}
		_header.addHeader("APEX_LISTENER_VERSION", Version.INSTANCE.getVersion());
		_header.addHeader("DOC_ACCESS_PATH", "");
		_header.addHeader("DOCUMENT_TABLE", "");
		_header.addHeader("GATEWAY_IVERSION", "3");
		_header.addHeader("GATEWAY_INTERFACE", "CGI/1.1");
		_header.addHeader("PATH_INFO", "wwv_flow_listener");
		_header.addHeader("HTTP_HOST", "localhost");
		_header.addHeader("REMOTE_ADDR", "localhost");
		_header.addHeader("REMOTE_USER", null);
		_header.addHeader("HTTP_USER_AGENT", "Apex Listener");
		_header.addHeader("HTTP_COOKIE", cookies(hdrs.values(HttpHeader.COOKIE)));
		_header.addHeader("HTTP_ACCEPT", value(hdrs,"accept") );
		_header.addHeader("HTTP_ACCEPT_ENCODING", value(hdrs,"accept-encoding"));
		_header.addHeader("HTTP_ACCEPT_LANGUAGE", value(hdrs,"accept-language"));
		_header.addHeader("HTTP_ACCEPT_CHARSET", value(hdrs,"accept-charset"));
		_header.addHeader("HTTP_IF_MODIFIED_SINCE", null); // no cache
		_header.addHeader("HTTP_IF_NONE_MATCH", null); // no cache
		_header.addHeader("PLSQL_GATEWAY", "WebDb"); // lie
		_header.addHeader("QUERY_STRING", null);
		_header.addHeader("REQUEST_CHARSET", "AL32UTF8");
		_header.addHeader("REQUEST_IANA_CHARSET", Text.defaultEncoding());
		return _header;
	}

	/**
	 * Returns the user's workspace groups split from the comma-delimited string. It returns an
	 * empty array when the block yields null or when a pool failure is logged. SQL errors are
	 * rethrown.
	 */
	private String[] roles(CompoundPrincipal requestPrincipal, String user)  {
		// roles are looked up through the APEX listener pool of the tenant
		CompoundPrincipal  apexListener = ApexListenerJDBCPrincipal.apexListener(requestPrincipal);
		JDBCTransaction txn=null;
		JDBCCall call=null;
		try {
			Map<String, Object> parameters = new HashMap<String, Object>();
			JDBCIdentifiers.bind(parameters,requestPrincipal);
			parameters.put("user_id", user.toUpperCase());
			txn= jdbc().transaction(apexListener);
			call=jdbc().call(txn,GET_ROLES_STMT);
			call.bind(parameters);
		    Map<String,Object> results = call.execute();
		    String result = (String) results.get(ROLES);
		    if (result!=null) {
		    	return Text.commaDelimited(result);
			}
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		} catch (ConnectionPoolException e) {
			LOG.warning(e);
		} finally {
			Closeables.close(call, txn);
		}	
		return EMPTY;
	}
	
	private String value(MultiAssociativeArray<String, String> headers,String name) {
		return headers.get(name);
	}

	/**
	 * Runs over the request's own JDBC principal rather than the APEX listener one used by roles.
	 * Returns the lower-cased session user, or null for session "0", for no JDBC principal, for a
	 * pool failure, or for a user that is empty or "nobody".
	 */
	private String verify(CompoundPrincipal  requestPrincipal,String applicationId, String sessionId,OWA.Headers hdrs) {
		JDBCPrincipal jdbcPrincipal = jdbcPrincipal(requestPrincipal);
		if (jdbcPrincipal!=null) {
			if ("0".equals(sessionId)) { // session 0 is explicitly ignored
				return null;
			}
			JDBCTransaction txn=null;
			JDBCCall call=null;
			try {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("session_id", sessionId);
				parameters.put("application_id", applicationId);
				// num_headers, header_names and header_values are passed to owa.init_cgi_env
				// together, so the count is taken from the same header set as the two arrays.
				parameters.put("num_headers", hdrs.getSize());
				parameters.put("header_names", hdrs.getNames());
				parameters.put("header_values",hdrs.getValues());
				JDBCIdentifiers.bind(parameters,requestPrincipal);
				txn= jdbc().transaction(jdbcPrincipal);
				call=jdbc().call(txn,VERIFY_STMT);
				call.bind(parameters);
			    Map<String,Object> results = call.execute();
			    String user = (String) results.get(USER);
			    if (NullOrEmpty.nullOrEmpty(user) || UNKNOWN.equals(user)) {
			    	return null;
			    }
				return user.toLowerCase();
			} catch (SQLException e) {
				throw JDBCException.wrap(e);
			} catch (ConnectionPoolException e) {
				LOG.warning(e);
			} finally {
				Closeables.close(call, txn);
			}	
		} 
		return null;
	}

	private static JDBCCallProvider jdbc() {
		return ServiceLocator.acquire(JDBCCallProvider.class);
	}

	/**
	 * Prefers a JDBC principal already inside the compound principal, and otherwise uses whatever
	 * the provider returns for principal(null). A null compound principal yields null.
	 */
	private static JDBCPrincipal jdbcPrincipal(CompoundPrincipal principal) {
		JDBCCallProvider jdbc = ServiceLocator.acquire(JDBCCallProvider.class);
		if (principal == null) {
			return null;
		}
		JDBCPrincipal existing = principal.principal(JDBCPrincipal.class);
		if (existing == null) {
			existing = jdbc.principal(null);
		}
		return existing;
	}

	private static final String[] EMPTY = new String[0];
	private static final String ROLES ="roles";
	/**
	 * A session user equal to this value is treated the same as an empty one: verification fails.
	 */
	private static final String UNKNOWN = "nobody";
	private static final String USER="user";
	/**
	 * Concatenates each workspace group with ", " into the roles OUT bind, for example "DEV, QA,
	 * ".
	 */
	private static final String GET_ROLES = "declare\n" + 
			"type        t_roles_array is table of varchar2(4000);\n" + 
			"roles_array t_roles_array;\n" + 
			"roles varchar2(32767) := '';\n" + 
			"begin\n" + 
			" select column_value\n" + 
			"  bulk collect into roles_array\n" + 
			"  from table(wwv_flow_listener.get_workspace_user_groups(:tenant_id,:user_id));\n" + 
			" for role in 1 .. roles_array.count loop\n" + 
			"  roles := roles || roles_array(role) || ', ';\n" + 
			" end loop;\n" + 
			" :roles := roles;\n" + 
			"end;\n";
	private static final Statement GET_ROLES_STMT = JDBCIdentifiers.tenantKeyParameter(
			StatementBuilder.call().append(GET_ROLES))
			.parameter("user_id",String.class) 
			.parameter(ROLES,String.class, ParameterAccess.OUT).build();
	private static final Log LOG = Log.get(ApexSessionVerifier.class);
	/**
	 * Resets package state in the database session before setting up the CGI environment. This
	 * keeps state left on the pooled connection by earlier work from affecting which user
	 * wwv_flow.show leaves in wwv_flow.g_user.
	 */
	private static final String VERIFY_SESSION = "declare\n" +
			"  nm  owa.vc_arr := :header_names;   \n" + 
			"  vl  owa.vc_arr := :header_values;   \n" + 
			"begin  \n" + 
			" dbms_session.modify_package_state(dbms_session.reinitialize);\n" + 
			" sys.owa.init_cgi_env( :num_headers, nm, vl ); \n" + 
			"\n" + 
			" wwv_flow.show (\n" + 
			"  p_request  => 'FSP_SHOW_POPUPLOV',\n" + 
			"  p_company  => :tenant_id,\n" + 
			"  p_instance => :session_id,\n" + 
			"  p_flow_id  => :application_id);\n" + 
			" :user  := wwv_flow.g_user;\n" + 
			"end;";
	private static final Statement VERIFY_STMT = JDBCIdentifiers.tenantKeyParameter(StatementBuilder.call()
			.append(VERIFY_SESSION))
			.parameter("num_headers",Integer.class)
			.parameter("header_names",String[].class)
			.parameter("header_values",String[].class)
			.parameter("session_id")
			.parameter("application_id")
			.parameter("user",String.class, ParameterAccess.OUT)
			.build();

}
