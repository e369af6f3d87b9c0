/*
 * Serves the OAuth2 authorization, approval and token endpoints and checks bearer tokens, keeping
 * clients, approvals, sessions and tokens in an OAuthDataAccess store. Each request first tries
 * the injected extension store and falls back to the built-in JDBC store when that store gives no
 * transaction or does not know the client. The open transaction then goes with the request through
 * client checks, approval lookups and token creation, and is closed in a finally block by the
 * public entry point. Authorization failures become redirects back to the client, while
 * token-endpoint failures are rendered as OAuth error entities. A successful approval also leaves
 * by redirect: token creation ends by throwing the redirect that carries the code or token.
 */
package oracle.dbtools.rt.oauth;

import static oracle.dbtools.common.util.Pair.pair;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.AuthenticationService;
import oracle.dbtools.rt.authentication.BaseHandler;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.oauth.jdbc.JDBCOAuthDataAccess;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * The OAuth2 authorization and authentication services providing APIs for
 * use by the OAuth2 authorization/authentication web endpoints.
 *
 */
@Service
public class OAuthAuthorization implements OAuthProvider {

    /** Extension storage */
    @Reference
    private OAuthDataAccess data;

    /** Built-in storage */
    private OAuthDataAccess builtIn;

    @Override
    public final void approveRequest(RequestEntity request) {
        // Starts null so the finally block can close whatever transaction was opened, whichever
        // store supplied it.
        Transaction txn = null;
        try {
            // Defaults to the extension store; it is swapped for the built-in store below only
            // when the extension store cannot open a transaction.
            OAuthDataAccess access = data;
            ApprovalRequest.Status expectedStatus = ApprovalRequest.Status.PENDING;
            // Any decision other than a case-insensitive "allow_access" is recorded as a denial,
            // and so is a decision field present with any other value.
            ApprovalRequest.Status newStatus = ApprovalRequest.Status.DENIED;

            String userId = Requests.remoteUser(request);
            TenantIdentifier pendingId = null;
            FormFields formFields = Requests.formFields(request);
            String text = formFields.getRequiredField("pending_id");
            pendingId = access.parseId(text);
            text = formFields.getRequiredField("decision");
            if ("allow_access".equalsIgnoreCase(text))
            {
                newStatus = ApprovalRequest.Status.APPROVED;
            }
            CompoundPrincipal principal = request.principal();
            txn = access.newTransaction(principal);
            // A null transaction means the extension store cannot serve this principal, so the
            // built-in store is tried, and only if both fail is the request refused as
            // unavailable.
            if (txn == null) {
                txn = builtIn.newTransaction(principal);
                if (txn == null) {
                    throw WebException.serviceUnavailable();
                }
                access = builtIn;
            }
            // Moves the record from PENDING to the new status for this user; the expected status
            // keeps an already decided record from being changed again, and a null result is
            // treated as a bad request.
            ApprovalRequest ar = access.updatePendingApproval(principal, txn, pendingId, userId,
                    newStatus, expectedStatus);
            try {
                if (ar == null) {
                    throw WebException.badRequest();
                }
                // A denial comes back as an ACCESS_DENIED OAuthException, which the catch below
                // turns into a redirect to the client's redirect URI with the state attached.
                if (ar.status() != ApprovalRequest.Status.APPROVED) {
                    throw accessDenied(ar);
                }
                // On approval this never returns normally, because redirectToClient always ends by
                // throwing the redirect that carries the code or token.
                setBearerTokenAndRedirect(access, principal, txn, ar, false);
            } catch (OAuthException e) {
                throw redirect(ar, e);
            }
        } catch (MissingFormFieldException e) {
            throw WebException.badRequest(e);
        } finally {
            Closeables.close(txn);
        }
    }

    @Override
    public final ApprovalRequest pendingRequest(RequestEntity request) {
        // Built from the incoming authorization request; verifyClient later overwrites its
        // redirect URI and scopes with the registered client's values.
        ApprovalRequest ar = ApprovalRequest.approvalRequest(request);
        Transaction txn = null;
        try {
            String clientId = ar.clientId();
            // Throws INVALID_REQUEST when neither store knows the client; that is an
            // OAuthException, so it is also sent back as a redirect by the catch below.
            ClientData clientData = client(request.principal(), clientId);
            OAuthDataAccess access = clientData.data;
            txn = clientData.txn;
            // Must run before authorizeScopes, because it replaces the requested scopes with the
            // client's registered ones, and those are the scopes checked.
            verifyClient(clientData.client, ar);
            String userId = Requests.remoteUser(request);
            CompoundPrincipal principal = request.principal();
            if (!authorizeScopes(principal, ar.scopes())) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Principal is not authorized to access the scopes the client requires");
                }
                throw accessDenied(ar);
            }
            ar.userId(userId);
            ApprovalRequest pending = null;
            // A non-empty state lets a repeated request reuse the pending approval already stored
            // under that state rather than create another one.
            if (!NullOrEmpty.nullOrEmpty(ar.state())) {
                pending = checkForExistingPendingApproval(access, principal, txn, ar.state());
            }
            if (pending != null) {
                return pending;
            }
            // A null status means there is no prior approval for this user and client, or one
            // existed with different scopes and was deleted, so a fresh request is stored.
            ApprovalRequest.Status status = checkForExistingApproval(access, principal, txn, ar);
            if (status == null) {
                access.createApprovalRequest(principal, txn, ar);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("New pending approval: " + ar);
                }
            } else {
                switch (status) {
                    case PENDING:
                        // Only with a state is a pending approval row created, since
                        // pendingApproval looks such rows up by state.
                        if (ar.state() != null) {
                           access.createPendingApproval(principal, txn, ar);
                        }
                        break;
                    case DENIED:
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Previously denied: " + ar);
                        }
                        throw accessDenied(ar);
                    case APPROVED:
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Previously approved: " + ar);
                        }
                        // Throws the client redirect with a new code or token, so the break below
                        // is reached only if that call returns.
                        setBearerTokenAndRedirect(access, principal, txn, ar, true);
                        break;
                }
            }
            return ar;
        } catch (OAuthException e) {
            throw redirect(ar, e);
        } finally {
            Closeables.close(txn);
        }
    }

    @Override
    public final Entity tokenRequest(RequestEntity request) {
        LocalePreference localePreference = LocalePreference.preference(request);

        Transaction txn = null;
        try {
            Entity response = null;
            // Collects the form fields so the grant handlers below read them from one object.
            TokenRequest tokenRequest = new TokenRequest();
            // The token endpoint's authenticated remote user is taken as the client id, so the
            // caller must have authenticated as the client.
            String clientId = Requests.remoteUser(request);
            ClientData clientData = client(request.principal(), clientId);
            tokenRequest.client = clientData.client;
            OAuthDataAccess access = clientData.data;
            txn = clientData.txn;
            FormFields formFields = Requests.formFields(request);
            String text = formFields.getRequiredField("grant_type");
            try {
                // Upper-cases the grant_type so that, for example, "refresh_token" maps to
                // REFRESH_TOKEN; an unknown value becomes UNSUPPORTED_GRANT_TYPE.
                tokenRequest.grantType = GrantType.valueOf(text.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw OAuthException.error(OAuthException.Error.UNSUPPORTED_GRANT_TYPE);
            }
            text = formFields.get("code");
            tokenRequest.code = text;
            text = formFields.get("redirect_uri");
            tokenRequest.redirectUri = text;
            text = formFields.get("username");
            tokenRequest.username = text;
            text = formFields.get("password");
            // The password is kept as a char array and is left null when the field is absent.
            if (text != null) tokenRequest.password = text.toCharArray();
            text = formFields.get("scope");
            if (text != null)
            {
                tokenRequest.scopes = Arrays.asList(Text.spaceDelimited(text));
            }
            text = formFields.get("refresh_token");
            tokenRequest.refreshToken = text;
            switch (tokenRequest.grantType) {
                case AUTHORIZATION_CODE:
                    response = authorizationCode(access, txn, tokenRequest, request);
                    break;
                case PASSWORD:
                    response = resourceOwnerCredentials(access, txn, tokenRequest, request);
                    break;
                case REFRESH_TOKEN:
                    response = refreshToken(access, txn, tokenRequest, request);
                    break;
                case CLIENT_CREDENTIALS:
                // CLIENT_CREDENTIALS is not served here and, like any other grant type, yields
                // service unavailable.
                default:
                    throw WebException.serviceUnavailable();
            }
            return response;
        } catch (OAuthException e) {
            // Unlike the authorization endpoints, token errors are returned as a rendered error
            // entity in the caller's locale, not as a redirect.
            return OAuthException.render(e, localePreference);
        } catch ( MissingFormFieldException e) {
            throw WebException.badRequest(e);
        } finally {
            Closeables.close(txn);
        }
    }

    @Override
    public final BearerTokenVerification validateBearerToken(CompoundPrincipal principal, TenantIdentifier scopeId, String bearerToken) {
          // Only the extension store is consulted for bearer tokens; the built-in store is not
          // tried here.
          return data.accessGranted(principal, scopeId, bearerToken);
    }

    protected void activate(ServiceProperties properties) {
        // Until this runs, builtIn is null, and every fallback path that uses it depends on it.
        builtIn = ServiceLocator.acquire(JDBCOAuthDataAccess.class);
    }

    private final OAuthException accessDenied(ApprovalRequest ar) {
        return OAuthException.error(OAuthException.Error.ACCESS_DENIED);
    }

    private AccessTokens assignTokens(OAuthDataAccess access, CompoundPrincipal principal, Transaction txn, ApprovalRequest ar) {
        // Creates both an access token and a refresh token, then stores them in a new user session
        // tied to the approval; the session id is only logged.
        AccessTokens accessTokens = AccessTokens.accessAndRefreshTokens();
        TenantIdentifier sessionId = access.createUserSession(principal, txn, ar, accessTokens);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request: " + ar);
        }
        return accessTokens;
    }

    private Entity authorizationCode(OAuthDataAccess access, Transaction txn, TokenRequest tokenRequest, RequestEntity request) {
        // An authorization code is exchanged the same way as a refresh token: the code is the key
        // passed to sessionAndApproval.
        return exchangeRefreshTokenForAccessToken(access, txn, tokenRequest, request);
    }

    private boolean authorizeScopes(CompoundPrincipal principal, Collection<ApprovalRequest.Scope> requestedScopes)
    {
        // Each scope's result overwrites this flag and the loop stops at the first refusal, so for
        // scopes [a, b] where b is refused the result is false.
        boolean allAuthorized = false;
        for (ApprovalRequest.Scope requestedScope : requestedScopes)
        {
            boolean authorized = ScopeAuthorizationPolicies.authorizeScope(principal, requestedScope.id());
            allAuthorized = authorized;
            if (!authorized)
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.fine("Principal: " + principal.getName() + " is not authorized to access: " + requestedScope.name());
                }
                break;
            }
        }
        return allAuthorized;
    }

    private ApprovalRequest.Status checkForExistingApproval(OAuthDataAccess access, CompoundPrincipal principal, Transaction txn, ApprovalRequest ar) {
        // Looks up the most recent approval by user id and client id alone; the scopes are
        // compared afterwards.
        ApprovalRequest existing = access.approvalRequest(principal, txn, ar.userId(), ar.clientId());
        if (existing != null) {
            boolean sameScopes = sameScopes(existing.scopes(), ar.scopes());
            ApprovalRequest.Status status = existing.status();
            switch (status) {
                case DENIED:
                case APPROVED:
                    // A decided approval whose scopes differ is deleted and reported as absent, so
                    // the user is asked again for the new scope set.
                    if (!sameScopes) {
                        access.deleteApprovalRequest(principal, txn, existing.id());
                        return null;
                    }
                    break;
            }
            // The caller's request takes over the existing record's id, so later session and token
            // rows attach to that record.
            ar.id(existing.id());
            return status;
        }
        return null;
    }

    private ApprovalRequest checkForExistingPendingApproval(OAuthDataAccess access, CompoundPrincipal principal, Transaction txn, String state) {
        return access.pendingApproval(principal, txn, state);
    }

    /**
     * Returns an OAuthClient, the store that found it and its open transaction, which the caller
     * must close; on an unknown client the transaction is closed here and null is returned.
     */
    private ClientData client(CompoundPrincipal principal, OAuthDataAccess access, String clientId) {
        Transaction txn = access.newTransaction(principal);
        if (txn == null) {
            return null;
        } else {
            OAuthClient client = access.client(principal, txn, clientId);
            if (client == null) {
                Closeables.close(txn);
                return null;
            }
            return new ClientData(client, access, txn);
        }
    }

    private ClientData client(CompoundPrincipal principal, String clientId) {
        // The extension store is tried first, and the built-in store only when it yields nothing.
        ClientData clientData = client(principal, data, clientId);
        if (clientData == null) {
            clientData = client(principal, builtIn, clientId);
        }
        if (clientData == null) {
            throw invalidRequest(null);
        }
        return clientData;
    }

    private Entity exchangeRefreshTokenForAccessToken(OAuthDataAccess access, Transaction txn, TokenRequest tokenRequest, RequestEntity request) {
        // The code field holds either the authorization code or, for refresh grants, the refresh
        // token, and it is looked up together with the client.
        Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval = access.sessionAndApproval(request.principal(), txn, tokenRequest.client, tokenRequest.code );

        if (sessionAndApproval == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("No session found for specified token");
            }
            throw OAuthException.error(OAuthException.Error.INVALID_GRANT);
        }
        // Taken before the try so that the finally block can revoke the session even when no
        // approval was found.
        TenantIdentifier userSessionId = sessionAndApproval.first();
        ApprovalRequest ar = sessionAndApproval.second();
        try {
            if (ar == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("No session found for specified token");
                }
                throw OAuthException.error(OAuthException.Error.INVALID_GRANT);
            }
            return generateTokens(access, request.principal(), txn, ar);
        } finally {
            // Whether token generation succeeds or throws, the session found for the presented
            // code or refresh token is deleted, so the same value cannot find it again.
            if (userSessionId != null)
            {
                access.deleteUserSession(request.principal(), txn, userSessionId);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Revoked OAuth2 user session: " + userSessionId + " for approval request: " + ar);
                }
            }
        }
    }

    private Entity generateTokens(OAuthDataAccess access, CompoundPrincipal principal, Transaction txn, ApprovalRequest ar) {
        AccessTokens accessTokens = assignTokens(access, principal, txn, ar);
        String bearerToken = accessTokens.accessToken();
        String refreshToken = accessTokens.refreshToken();
        // Alternating name/value pairs for jsonEntity; expires_in uses integer division by 1000,
        // so 3600000 becomes 3600, and a null refresh token is left out.
        Object[] parameters = new Object[] { "access_token", bearerToken, "token_type", "bearer",
                "expires_in", accessTokens.accessDuration()/1000, "refresh_token", refreshToken};
        return jsonEntity(parameters);
    }

    private OAuthException invalidRequest(ApprovalRequest ar) {
        return OAuthException.error(OAuthException.Error.INVALID_REQUEST);
    }

    private WebException redirect(ApprovalRequest ar, OAuthException e) {
        // The TOKEN response type puts the parameters in the URI fragment rather than the query.
        boolean fragment = ApprovalRequest.ResponseType.TOKEN == ar.responseType();
        String redirectUri = redirectUri(ar);
        String state = ar.state();
        return OAuthException.redirect(fragment, redirectUri, state, e);
    }

    private void redirectToClient(AccessTokens accessTokens, ApprovalRequest ar) {
        List<Pair<String,String>> parameters = new ArrayList<Pair<String,String>>();
        // For the code flow the code is the value in the refresh-token slot of AccessTokens, which
        // exchangeRefreshTokenForAccessToken later receives back as the code.
        if (accessTokens.isAuthorizationCode())
        {
            parameters.add(pair("code", accessTokens.refreshToken()));
        }
        else
        {
            parameters.add(pair("token_type", "bearer"));
            parameters.add(pair("access_token", accessTokens.accessToken()));
            parameters.add(pair("expires_in", Long.toString(accessTokens.accessDuration()/1000)));
            if (accessTokens.hasRefreshToken())
            {
                parameters.add(pair("refresh_token", accessTokens.refreshToken()));
            }
        }
        // The client's state is returned unchanged so it can match the response to its request.
        String state = ar.state();
        if (state != null)
        {
            parameters.add(pair("state", state));
        }
        String redirectUri = redirectUri(ar);
        // Always throws, so callers never continue after this call; the isIndirectToken flag picks
        // how the parameters are attached to the redirect URI.
        throw OAuthException.redirect(accessTokens.isIndirectToken(), redirectUri, parameters);
    }

    private Entity refreshToken(OAuthDataAccess access, Transaction txn, TokenRequest tokenRequest, RequestEntity request) {
        // Lets a refresh grant that sends only refresh_token take the same code lookup path as an
        // authorization code.
        if (tokenRequest.code == null && tokenRequest.refreshToken != null)
        {
            tokenRequest.code = tokenRequest.refreshToken;
        }
        return exchangeRefreshTokenForAccessToken(access, txn, tokenRequest, request);
    }

    private CompoundPrincipal replace(CompoundPrincipal principal, CompoundPrincipal existingPrincipal, Class<? extends Principal>type)
    {
        // Copies the given principal type from the request's principal into the newly
        // authenticated one, and leaves the new principal unchanged when the request has none of
        // that type.
        Principal existing = existingPrincipal.principal(type);
        if (existing != null)
        {
            principal = principal.replace(type, existing);
        }
        return principal;
    }

    private Entity resourceOwnerCredentials(OAuthDataAccess access, Transaction txn, TokenRequest tokenRequest, RequestEntity request) {
        Pair<String, char[]> credentials = pair(tokenRequest.username, tokenRequest.password);
        CallbackHandler cb = new BaseHandler(request, credentials)
        {
        };
        AuthenticationService auth = ServiceLocator.acquire(AuthenticationService.class);
        // Checks the username and password against the resource-owner realm described by
        // RESOURCE_OWNER_CREDENTIALS.
        AuthenticationResult result = auth.authenticate(RESOURCE_OWNER_CREDENTIALS, cb);
        if (result.isValid())
        {
            CompoundPrincipal principal = CompoundPrincipal.compound(result);
            // Builds an approval request from the client's registration, because a password grant
            // arrives without a prior authorization request.
            ApprovalRequest.Builder builder = ApprovalRequest.builder();
            builder.clientId(tokenRequest.client.clientId);
            builder.clientSecret(tokenRequest.client.secret);
            builder.responseType(tokenRequest.client.responseType);
            builder.userId(principal.getName());
            ApprovalRequest ar = builder.build();
            List<ApprovalRequest.Scope> requestedScopes = tokenRequest.client.scopes;
            CompoundPrincipal existingPrincipal = request.principal();
            // Keeps the request's JDBC, tenant and ECID principals on the authenticated user, so
            // scope checks and storage calls run in the same context as the incoming request.
            principal = replace(principal, existingPrincipal, JDBCPrincipal.class);
            principal = replace(principal, existingPrincipal, TenantPrincipal.class);
            principal = replace(principal, existingPrincipal, ECIDPrincipal.class);
            if (authorizeScopes(principal, requestedScopes))
            {
                verifyClient(tokenRequest.client, ar);
                ApprovalRequest.Status status = checkForExistingApproval(access, principal, txn, ar);
                // When no prior approval exists, one is stored as already approved, so that
                // generateTokens has a record to attach the session to.
                if (status == null) {
                    access.createApprovedRequest(principal, txn, ar);
                }
                return generateTokens(access, principal, txn, ar);
            }
            else
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.fine("Principal is not authorized to access the scopes the client requires");
                }
                throw accessDenied(ar);
            }

        }
        else
        {
            throw OAuthException.error(OAuthException.Error.INVALID_GRANT)
                .description(new TranslatableMessage(ResourceTemplateMessages.class, "OQuthAuthorization.0", "Invalid resource owner credentials"));
        }
    }

    private void setBearerTokenAndRedirect(OAuthDataAccess access, CompoundPrincipal principal, Transaction txn,
                                           ApprovalRequest ar, boolean previouslyApproved) {
        AccessTokens accessTokens = null;
        // The TOKEN response type issues only an access token; every other type issues an
        // authorization code for later exchange.
        if (ar.responseType().equals(ApprovalRequest.ResponseType.TOKEN)) {
            accessTokens = AccessTokens.accessTokenOnly();
        } else {
            accessTokens = AccessTokens.authorizationCode();
        }
        TenantIdentifier sessionId = access.createUserSession(principal, txn, ar, accessTokens);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request: " + ar);
        }
        redirectToClient(accessTokens, ar);
    }

    private boolean missingRedirectUri(OAuthClient expected) {
        // Only the authorization-code and implicit flows need a registered redirect URI; for other
        // flows a missing one is accepted.
        if ((ApprovalRequest.AuthFlow.AUTH_CODE == expected.authFlow) ||
            (ApprovalRequest.AuthFlow.IMPLICIT == expected.authFlow)) {
            return NullOrEmpty.nullOrEmpty(expected.redirectUri);
        } else {
            return false;
        }
    }

    private void verifyClient(OAuthClient expected, ApprovalRequest ar) {
        if (expected == null) {
            throw invalidRequest(ar);
        }
        // The requested response type must equal the registered one, otherwise the request is
        // rejected as INVALID_REQUEST.
        if (!expected.responseType.equals(ar.responseType())) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Attempting to use incorrect response type");
            }
            throw invalidRequest(ar);
        }
        if (missingRedirectUri(expected)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Client lacks a redirect URI");
            }
            throw accessDenied(ar);
        }
        // From here on the registered redirect URI and scopes replace whatever the request
        // carried, and the scope collection is cleared and refilled in place.
        ar.redirectUri(expected.redirectUri);
        ar.scopes().clear();
        ar.scopes().addAll(expected.scopes);
        ar.clientKey(expected.id).
           name(expected.name).
           description(expected.description).
           email(expected.email);
    }

    public static String redirectUri(ApprovalRequest ar) {
        String redirectUri = ar.redirectUri();
        // The standard out-of-band redirect URN is mapped to the relative path "oauth2/native";
        // any other URI is returned as is.
        if (NATIVE_CLIENT_REDIRECT.equals(redirectUri)) {
            return "oauth2/native";
        } else {
            return redirectUri;
        }
    }

    public static BearerTokenVerification verifyApproval(TenantIdentifier scopeId, Timestamp expiry,
                                                         Timestamp now, String userId, List<TenantIdentifier> scopes) {
        // Only a scope that matches scopeId is checked for expiry, and the first match ends the
        // loop.
        boolean authorized = false;
        boolean expired = true;
        for(TenantIdentifier approvedScope : scopes)
        {
            if (!scopeId.equals(approvedScope))
            {
                continue;
            }
            authorized=true;
            if (expiry.after(now))
            {
                expired = false;
            }
            break;
        }
        // Example: scopeId in the list with expiry after now gives VALID; in the list but expired
        // gives EXPIRED; not in the list gives INSUFFICENT_AUTHORITY, whatever the expiry.
        AccessTokenStatus status = AccessTokenStatus.EXPIRED;
        if (!expired)
        {
            status = AccessTokenStatus.VALID;
        }
        else if (!authorized)
        {
            status = AccessTokenStatus.INSUFFICENT_AUTHORITY;
        }
        return BearerTokenVerification.verification(userId,status);
    }

    static Entity jsonEntity(Object... parameters) {
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        // Reads the array two items at a time as name then value, so ("a", 1, "b", null) renders
        // {"a":1}, with null values left out.
        for (int i = 0; i < parameters.length; i++) {
            String name = (String) parameters[i++];
            Object value = parameters[i];
            if (value != null) {
                json.p(name, value);
            }
        }
        StringWriter text = new StringWriter();
        JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
        try {
            // The rendered JSON text becomes an entity with a JSON content type; an IOException
            // while building it becomes an internal error.
            return Entities.entity(StreamCopy.toInputStream(text.toString()), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
        } catch (IOException e) {
            throw WebException.internalError(e);
        }
    }

    private static boolean sameScopes(Set<ApprovalRequest.Scope> expected, Collection<ApprovalRequest.Scope> actual) {
        // Equal sizes plus an empty difference means the same members: {a,b} and [b,a] match,
        // while {a,b} and [a,a] leave b behind and do not match.
        if (expected.size() == actual.size()) {
            Set<ApprovalRequest.Scope> difference = Collections.clone(expected);
            difference.removeAll(actual);
            return difference.size() == 0;
        }
        return false;
    }

    /**
     * Values are matched by upper-casing the grant_type form field; only AUTHORIZATION_CODE,
     * PASSWORD and REFRESH_TOKEN are handled by tokenRequest.
     */
    public enum GrantType
    {
        /**
         *  The client sends the user agent to the resource owner.
         *  Then, in turn, the resource owner sends the user agent back to the client
         *  with an authorization code.
         */
        AUTHORIZATION_CODE,
        /**
         * The client can request access using only its client credentials (or other supported means of authentication)
         * when the scope is limited to the protected resources under the control of the client, or to
         * protected resources previously arranged with the scope by other means
         **/
        CLIENT_CREDENTIALS,
        /**
         * The resource owner's username and password are used directly as an authorization grant
         * to obtain an access token
         */
        PASSWORD,
        /**
         * When a client holds a refresh token, it can obtain a new access token
         * from the authorization server
         */
        REFRESH_TOKEN
    }

    /**
     * The read data needed to establish the users authorization profile
     */
    public static class OAuthClient {

        /**
         * Decides whether a redirect URI is required: only AUTH_CODE and IMPLICIT need one.
         */
        public ApprovalRequest.AuthFlow authFlow;
        /**
         * Compared with the approval request's client id when stored approvals are looked up.
         */
        public String clientId;
        public String description;
        public String email;
        /**
         * Copied into the approval request as its client key by verifyClient.
         */
        public TenantIdentifier id;
        public String name;
        /**
         * Replaces the redirect URI of any authorization request for this client.
         */
        public String redirectUri;
        /**
         * Must match the response type requested; for password grants it is copied into the built
         * approval request.
         */
        public ApprovalRequest.ResponseType responseType;
        /**
         * Replaces the requested scopes in verifyClient and is the set checked by the scope
         * policies in a password grant.
         */
        public List<ApprovalRequest.Scope> scopes;
        public String secret;

    }

    /**
     * Holds the client found during lookup together with the store that found it and that store's
     * open transaction, so later calls use the same store and transaction.
     */
    private static class ClientData {

        private final OAuthClient client;
        private final OAuthDataAccess data;
        private final Transaction txn;

        private ClientData(OAuthClient client, OAuthDataAccess data, Transaction txn) {
            this.client = client;
            this.data = data;
            this.txn = txn;
        }
    }

    /**
     * Holds the token endpoint's form fields; code may hold a refresh token copied over by
     * refreshToken.
     */
    private static class TokenRequest {

        public List<String> scopes;
        OAuthClient client;
        String code;
        GrantType grantType;
        char[] password;
        String redirectUri;
        String refreshToken;
        String username;
    }

    private static final Log LOG = Log.get(OAuthAuthorization.class);

    /**
     * Registered redirect URIs equal to this value are mapped to a local native-client path by
     * redirectUri.
     */
    private static final String NATIVE_CLIENT_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Authentication settings for password grants: the secure and authenticated constraint, the
     * resource-owner realm and no logon realm.
     */
    private static final SecurityConfig RESOURCE_OWNER_CREDENTIALS = new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.RESOURCE_OWNER, LogonRealm.NONE);

}
