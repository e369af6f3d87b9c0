/*
 * Enumerates the logon realms a sign-on flow can run in, each identified by a short id carried in
 * the r query parameter of the sign-on, sign-out, signed-out and sign-on-check URIs. A realm turns
 * outcomes into redirects: notAuthorized records a PreLogonState and sends the browser to the
 * sign-on form, logon authenticates the submitted form and redirects to the saved start path with
 * session attributes set, and logoff invalidates an authenticated session. authorize checks a
 * principal against the realm's required roles. NONE stands in for unknown or absent ids and
 * answers with bad request or not authorized.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.HTMLTranslatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.session.ServletSessionPrincipal;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestPaths;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

public enum LogonRealm implements Serializable {
    
    /**
     * OAUTH_APPROVALS has a null start path, so logoff without a session falls back to the request
     * base. OAUTH_CLIENTS accepts a principal holding either of its two listed roles.
     */
    NONE("no", "", null),
    OAUTH_APPROVALS("oa", null, Messages.APPROVE_ACCESS_HTML),
    OAUTH_CLIENTS("oc", "ui/oauth2/clients/", Messages.MANAGE_CLIENTS_HTML, "OAuth Client Developer", "OAuth2 Client Developer");
    
    /**
     * Each realm's own securityConfig demands a secure, authenticated request in the SESSION
     * authentication realm. logon builds a different config for the form post.
     */
    private LogonRealm(final String id, final String defaultStartPath, final Translatable message,  final String ... requiredRoles) {
        this.id = id;
        this.defaultStartPath = defaultStartPath;
        this.message = message;
        this.requiredRoles = Iterables.iterable(requiredRoles);
        this.securityConfig = new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.SESSION, this);
    }
    
	/**
	 * Returns VALID when the realm lists no required roles or the principal holds at least one of
	 * them, else NOT_AUTHORIZED. For example, OAUTH_CLIENTS accepts a principal mapped only to
	 * OAuth2 Client Developer, since the loop stops at the first matching role.
	 */
	public AuthenticationStatus authorize(CompoundPrincipal principal) {
		if (NullOrEmpty.nullOrEmpty(requiredRoles)) {
			return AuthenticationStatus.VALID;
		} else {
			RoleMappers roleMapper = ServiceLocator.acquire(RoleMappers.class);
			for (String requiredRole : requiredRoles) {
				if (roleMapper.isPrincipalInRole(principal, requiredRole)) {
					return AuthenticationStatus.VALID;
				}
			}
		}
		return AuthenticationStatus.NOT_AUTHORIZED;
	}

    public String id(){
        return id;
    }
    
    /**
     * Picks the redirect by session state. With no session it goes to defaultStartPath, or to the
     * request base when that is null. An unauthenticated session goes back to its saved start
     * path. An authenticated session is invalidated and redirected to signed-out?r={id}.
     */
    public WebException logoff(final RequestEntity request) {
        if (NONE == this) {
            return WebException.badRequest();
        }
        SessionState session = SessionState.session(request);
        if (session == null) {
            if (defaultStartPath == null) {
                return RedirectException.temporaryRedirect(request.base());
            }
            return RedirectException.temporaryRedirect(defaultStartPath);
        } else if (!session.authenticated()) {
            return RedirectException.temporaryRedirect(session.startPath());
        } else {
            // The start path is read before the session is invalidated, then handed to
            // preLogonState so the signed-out redirect carries a pre-logon session remembering it.
            String startPath = session.startPath();
            RedirectException redirect = RedirectException.temporaryRedirect(LOGGED_OFF.encode("id", id));
            Requests.invalidateSession(request);
            return PreLogonState.preLogonState(request, redirect, this, startPath, null);
        }
    }
    
    /**
     * Authenticates a sign-on form post. The referrer is the session's saved start path, or else
     * the request base, with the force flag removed. A valid result whose first principal is not
     * anonymous redirects there with each ServletSessionPrincipal set as a session attribute. Any
     * other result goes through notAuthorized with the result's status.
     */
    public WebException logon(final RequestEntity request) {
        if (NONE == this) {
            return WebException.badRequest();
        }
        AuthenticationService auth = ServiceLocator.acquire(AuthenticationService.class);
        String referrer = SessionState.removeAuthenticationForceFlag(referrer(request));
        LogonFormCredentials cb = new LogonFormCredentials(request);
        // Selects the LOGON authentication realm with only a SECURE constraint, unlike this
        // realm's own SESSION-based securityConfig.
        SecurityConfig securityConfig = new SecurityConfig(SecurityConstraint.SECURE, AuthenticationRealm.LOGON, this);
        AuthenticationResult result = auth.authenticate(securityConfig, cb);
        if (result.isValid() && hasUserPrincipal(result)) {
            return logonSuccessful(result, referrer);
        } else {
            return notAuthorized(request, result.status());
        }
    }

    /**
     * Chooses the message by status: VALID shows the realm's own message, INVALID and
     * NOT_AUTHORIZED show the failure text, and other statuses pass null so preLogonState uses the
     * realm message. For example, a GET of ui/oauth2/clients/x in OAUTH_CLIENTS remembers that
     * path and redirects to sign-on?r=oc.
     */
    public WebException notAuthorized(final RequestEntity request, final AuthenticationStatus authStatus) {
        if (NONE == this) {
            return WebException.notAuthorized();
        }
        Translatable msg = null;
        String startPath = defaultStartPath;
        switch (authStatus) {
        case VALID:
            msg = message;
            break;
        case INVALID:
        case NOT_AUTHORIZED:
            msg = logonFailedMessage();
            break;
        default:
            // no message for other statuses
            break;
        }
        String path = request.path();
        // Only a GET to a page outside the sign-on, sign-out and signed-out URIs replaces
        // defaultStartPath, so a successful sign-on never returns the user into the sign-on flow
        // itself.
        if (HttpMethod.GET.equals(request.method()) && !LOGON.matches(path) && !LOGOFF.matches(path) && !LOGGED_OFF.matches(path)) {
            startPath = path;
        }
        String encode = LOGON.encode("id", id);
        RedirectException redirect = RedirectException.temporaryRedirect(encode);
        // The return value is not needed, because preLogonState sets the session on this same
        // redirect object and returns it.
        PreLogonState.preLogonState(request, redirect, this, startPath, msg);
        return redirect;
    }

    public SecurityConfig securityConfig() {
        return securityConfig;
    }

    String defaultStartPath() {
        return defaultStartPath;
    }

    Translatable message() {
		return message;
	}

	/**
	 * Builds the text from the shared LOGON_FAILED builder each call, putting the translatable
	 * Invalid Login Credentials message inside the error-styled div.
	 */
	private HTMLTranslatable logonFailedMessage() {
        TranslatableMessage text = new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.0", "Invalid Login Credentials");
        return LOGON_FAILED.text(text).build();
    }

    private WebException logonSuccessful(Iterable<Principal> principals, String referrer) {
        return RedirectException.temporaryRedirect(referrer).session(session(principals));
    }

    /**
     * Defaults to the request base and is overridden by the start path saved in the session when
     * one exists. The result is made relative to the base.
     */
    private String referrer(final RequestEntity request) {
        String referrer = request.base();
        String text = SessionState.startPath(request);
        if (text != null) {
            referrer = text;
        }
        return URIs.relativeTo(request.base(), referrer);
    }

    /**
     * Copies the attribute name and value of each ServletSessionPrincipal in iteration order and
     * ignores other principals. SessionAuthenticator appends one under _com.oracle.al that holds
     * the authenticated SessionState.
     */
    private AssociativeArray<String, Object> session(Iterable<Principal> principals) {
        Map<String, Object> session = new LinkedHashMap<String, Object>();
        for (Principal principal : principals) {
            if (principal instanceof ServletSessionPrincipal) {
                ServletSessionPrincipal p = (ServletSessionPrincipal)principal;
                session.put(p.getAttributeName(), p.getValue());
            }
        }
        return AssociativeArrays.fromMap(session);
    }
    
    /**
     * Checks only the first principal: the result is false for null or empty principals, or when
     * that first one is an AnonymousPrincipal.
     */
    public static boolean hasUserPrincipal(Iterable<Principal> principals){
        boolean hasPrincipal = !NullOrEmpty.nullOrEmpty(principals);
        if (hasPrincipal) {
            final Principal p = Iterables.first(principals);
            hasPrincipal = !(p instanceof AnonymousPrincipal);
        }
        return hasPrincipal;
    }

    /**
     * Decodes the path against {path}?r={id}. A missing id, or an id not in BY_ID, yields NONE.
     */
    public static LogonRealm realm(RequestPaths request) {
        String path = request.path();
        Map<String, String> params = PATH_TEMPLATE.decode(path);
        String id = params.get("id");
        if (id != null) {
            return realm(id);
        }
        return NONE;
    }

    /**
     * Unknown ids map to NONE, so this never returns null.
     */
    public static LogonRealm realm(String id) {
        LogonRealm realm = BY_ID.get(id);
        if (realm == null) {
            return NONE;
        }
        return realm;
    }
    
    static URITemplate loggedOffTemplate() {
        return LOGGED_OFF;
    }
    
    static URITemplate logoffTemplate() {
        return LOGOFF;
    }
    
    static URITemplate logonCheckTemplate() {
        return LOGON_CHECK;
    }

    static URITemplate logonTemplate() {
        return LOGON;
    }

    /**
     * Appends the r query variable; for example, sign-on becomes sign-on?r={id}.
     */
    private static URITemplate realmTemplate(String path) {
        return URITemplates.uriTemplate(path + "?r={id}");
    }
    
    private static class Messages {
	    private static final TranslatableMessage APPROVE_ACCESS = new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.2", "An application would like to access some of your data, sign in to review and approve access");
	    private static final HTMLTranslatable APPROVE_ACCESS_HTML = HTMLTranslatable.builder()
                    .prefix("<div class='ui-state-highlight ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-info'></span>")
                    .text(APPROVE_ACCESS)
                    .suffix("</p></div>")
                    .build();

	    private static final TranslatableMessage MANAGE_CLIENTS = new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.3", "Sign in to manage your registered applications");
	    private static final HTMLTranslatable MANAGE_CLIENTS_HTML = HTMLTranslatable.builder()
                 .prefix("<div class='ui-state-highlight ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-info'></span>")
                 .text(MANAGE_CLIENTS)
                 .suffix("</p></div>")
                 .build();
    }

	private final String defaultStartPath;
    private final String id;
    private final Translatable message;
    private final Iterable<String> requiredRoles;
    private final SecurityConfig securityConfig;
    
    /**
     * Filled by the static block below, which runs after every enum constant has been constructed.
     */
    private static final Map<String, LogonRealm> BY_ID = new HashMap<String, LogonRealm>(LogonRealm.values().length);
    
    /**
     * Each template carries the realm id in its r parameter; LOGOFF uses the same sign-out path as
     * LogoffHandler.
     */
    private static URITemplate LOGGED_OFF = realmTemplate("signed-out");
    private static URITemplate LOGOFF = realmTemplate(LogoffHandler.URI);
    private static URITemplate LOGON = realmTemplate("sign-on");
    private static URITemplate LOGON_CHECK = realmTemplate("sign-on-check");

    /**
     * Holds only the error-styled prefix and suffix; logonFailedMessage adds the text.
     */
    private static final HTMLTranslatable.Builder LOGON_FAILED = HTMLTranslatable.builder()
    .prefix("<div class='ui-state-error ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-alert'></span>")
    .suffix("</p></div>");
    
    /**
     * Matches any path with an r parameter and is used only to pull out the id.
     */
    private static final URITemplate PATH_TEMPLATE = realmTemplate("{path}");

    static {
        // Keyed by id, so ids must be unique; NONE's id "no" is registered too, so r=no also
        // resolves to NONE.
        for(LogonRealm realm : LogonRealm.values()){
            BY_ID.put(realm.id, realm);
        }
    }

}
