/*
 * Authenticates a user name and password against an APEX workspace and turns the result into
 * principals with roles. authenticate gathers the name, password and request principal through
 * callbacks. It then runs one PL/SQL block over the tenant's APEX listener connection, which
 * checks the credentials and returns the user's workspace groups and user type. Those groups are
 * merged with role lists read from global configuration according to the user type, a prohibited
 * role is stripped, and a valid result is returned. Every other path that does not throw ends in
 * an unknown result.
 */
package oracle.dbtools.rt.authentication.apex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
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
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service(provides = Authenticator.class)
public class ApexAuthenticator extends AuthenticatorBase{

	private static final String APEX_ADMINISTRATOR = "Administrator";
	private static final String APEX_DEVELOPER = "Developer";
	/**
	 * The block sets three OUT values. authenticated is 'Y' or 'N'. roles is each workspace group
	 * followed by ", ", so groups DEV and QA give "DEV, QA, ". user_type is the workspace user
	 * type. Both roles and user_type are null when the credentials fail.
	 */
	private static final String VERIFY = "declare\n" + 
			"type        t_roles_array is table of varchar2(4000);\n" + 
			"roles_array t_roles_array;\n" + 
			"roles       varchar2(32767) := '';\n" + 
			"user_type   varchar2(100) := 'User';\n" + 
			"authenticated varchar2(1) := 'N';\n" + 
			"begin\n" + 
			" if wwv_flow_listener.authenticate(:tenant_id,:user_id,:password) then \n" + 
			"  authenticated := 'Y';\n" + 
			"  select column_value\n" + 
			"   bulk collect into roles_array\n" + 
			"   from table(wwv_flow_listener.get_workspace_user_groups(:tenant_id,:user_id));\n" + 
			"  for role in 1 .. roles_array.count loop\n" + 
			"   roles := roles || roles_array(role) || ', ';\n" + 
			"  end loop;\n"+
			"  user_type := wwv_flow_listener.get_workspace_user_type(:tenant_id,:user_id);\n"+
			" else\n" +
			"  authenticated := 'N';\n" +
			"  roles := null;\n" +
			"  user_type := null;\n"+
			" end if;\n" +
			" :authenticated := authenticated;\n"+
			" :roles := roles;\n"+
			" :user_type := user_type;\n"+
			"end;\n";

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		NameCallback n = new NameCallback("username");
		PasswordCallback p  = new PasswordCallback("password", false);
		CompoundPrincipalCallback cp = new CompoundPrincipalCallback();
		Callback callbacks [] = new Callback[] {n, p, cp};
		try {
			// Both callback failures are rethrown wrapped, so a handler that cannot supply the
			// name, password or principal aborts the call instead of producing an unknown result.
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			throw wrap(e);
		} catch (UnsupportedCallbackException e) {
			throw wrap(e);
		}
		String name = n.getName();
		CompoundPrincipal requestPrincipal = cp.getPrincipal();
		char[] pwd  = p.getPassword();
		// A missing name, password or principal, or a request with no tenant, falls through to an
		// unknown result rather than an invalid one.
		if (name != null && requestPrincipal != null && pwd != null) {
			String password = new String(pwd);
			TenantPrincipal tenant= TenantPrincipal.tenant(requestPrincipal);
			if (TenantPrincipal.hasTenant(tenant)) {
				CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(requestPrincipal);
				JDBCTransaction txn=null;
				JDBCCall call=null;
				try {
					Map<String, Object> parameters = new HashMap<String, Object>();
					// tenant_id is not put into the map here, so the block's :tenant_id has to
					// come from this bind of the request principal, matching the tenant key
					// parameter declared on VERIFY_STMT.
					JDBCIdentifiers.bind(parameters,requestPrincipal);
					// The user name is upper-cased before the lookup, so "scott" and "SCOTT" are
					// checked as the same workspace user.
					parameters.put("user_id", name.toUpperCase());
					parameters.put("password", password);
					txn= jdbc().transaction(apexListener);
					call=jdbc().call(txn,VERIFY_STMT);
					call.bind(parameters);
				    Map<String,Object> results = call.execute();
				    String authenticated = (String) results.get("authenticated");
				    // Only an explicit 'Y' grants access. 'N' or a missing value drops through to
				    // the unknown result, as does a pool failure caught below.
				    if ("Y".equals(authenticated)) {
					    String result = (String) results.get("roles");
					    // LinkedHashSet keeps the order in which roles were added and collapses
					    // duplicates, so a group that also appears in a configured default list is
					    // kept once.
					    Set<String> allRoles = new LinkedHashSet<String>();
					    if (result != null) {
						    Iterables.add(allRoles, Iterables.iterable(Text.commaDelimited(result)));
					    }
					    String userType = (String) results.get("user_type");
				    	addUserTypeRoles(allRoles, userType);
					    // Removal runs after the defaults are added, so "Listener Administrator"
					    // cannot come from either a workspace group or a configured default list.
					    for (String prohibited : PROHIBITED_ROLES) {
						    allRoles.remove(prohibited);
					    }
					    return AuthenticationResult.valid(principals(Principals.principals(name, allRoles.toArray(new String[allRoles.size()]))));
				    }
				} catch (SQLException e) {
					throw JDBCException.wrap(e);
				} catch (ConnectionPoolException e) {
					LOG.warning(e);
				} finally {
					// Closes the call and transaction whether the block succeeded, threw or
					// returned early.
					Closeables.close(call, txn);
				}	
			}
		}
		return AuthenticationResult.unknown();
	}

	private void addDefaultRoles(Set<String> allRoles, String ... propertyNames) {
		for (String propertyName : propertyNames) {
			addDefaultRoles(allRoles, propertyName);
		}
	}

	/**
	 * Reads a comma-delimited role list from global configuration. An unset property defaults to
	 * an empty string.
	 */
	private void addDefaultRoles(Set<String> allRoles, String propertyName) {
		Iterable<String> defaultRoles = Iterables.iterable(Text.commaDelimited(GlobalConfiguration.globalConfiguration().get(propertyName, "")));
		Iterables.add(allRoles, defaultRoles);
	}

	/**
	 * Role sets are cumulative. A Developer gets the user and developer lists. An Administrator
	 * gets all three: apex.security.user.roles, apex.security.developer.roles and
	 * apex.security.administrator.roles. Any other type, including null, gets only the user list.
	 */
	private void addUserTypeRoles(Set<String> allRoles, String userType) {
		//add default roles based on user type
		if (APEX_DEVELOPER.equals(userType)) {
			addDefaultRoles(allRoles, DEFAULT_USER_ROLES, DEFAULT_DEV_ROLES);
		} else if (APEX_ADMINISTRATOR.equals(userType)) {
			addDefaultRoles(allRoles, DEFAULT_USER_ROLES, DEFAULT_DEV_ROLES, DEFAULT_ADMIN_ROLES);
		} else { //interactive user
			addDefaultRoles(allRoles, DEFAULT_USER_ROLES);
		}
	}

	private JDBCCallProvider jdbc() {
		return ServiceLocator.acquire(JDBCCallProvider.class);
	}

    /**
     * Declares the IN and OUT binds of the block, with the tenant key parameter added by
     * JDBCIdentifiers.tenantKeyParameter.
     */
    private static final Statement VERIFY_STMT = JDBCIdentifiers.tenantKeyParameter(
			StatementBuilder.call().append(VERIFY))
			.parameter("user_id",String.class, ParameterAccess.IN)
			.parameter("password",String.class, ParameterAccess.IN)
			.parameter("authenticated",String.class, ParameterAccess.OUT)
			.parameter("roles",String.class, ParameterAccess.OUT)
			.parameter("user_type",String.class, ParameterAccess.OUT)
			.build();
	private static final String DEFAULT_PREFIX = "apex.security.";
	private static final String DEFAULT_ADMIN_ROLES = DEFAULT_PREFIX + "administrator.roles";
	private static final String DEFAULT_DEV_ROLES = DEFAULT_PREFIX + "developer.roles";
	private static final String DEFAULT_USER_ROLES = DEFAULT_PREFIX + "user.roles";
	private static final Log LOG = Log.get(ApexAuthenticator.class);
	private static final Iterable<String> PROHIBITED_ROLES = Iterables.iterable("Listener Administrator");
}
