/*
 * Adapts servlet requests into RequestEntity objects whose method, base, path, charset, content
 * type and remote address are carried as internal X-APEX headers, and offers static helpers over
 * them. request() builds a RequestEntityWrapper that captures the servlet request, its principals,
 * form fields, a secure session and a diagnostic context, then attaches a tenant principal.
 * forward and merge build a fresh wrapper around the same servlet request, while principal and
 * replacePrincipal layer a MutatedPrincipal over an existing request. Helpers that need servlet
 * state unwrap MutatedPrincipal layers down to the wrapper and throw IllegalStateException if none
 * is found. HTTPS enforcement depends on a static flag combined with global configuration.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.ecid.ECIDPrincipals;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.servlet.HttpServletRequestBody;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaderBase;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.tenants.Tenants;

public final class Requests {

	/**
	 * A null or empty acceptable list accepts anything; otherwise a null content type or one
	 * matching none of the listed types raises an unsupported-media-type WebException.
	 */
	public static void acceptable(ContentType contentType, ContentType... acceptable) throws WebException {
		if (!NullOrEmpty.nullOrEmpty(acceptable)) {
			if (contentType == null || !contentType.matches(acceptable)) {
				throw WebException.unsupportedMediaType();
			}
		}
	}

	/**
	 * Runs the same check but first logs the rejected type to the request's diagnostic context,
	 * then rethrows the original exception.
	 */
	public static void acceptable(final RequestEntity request, final ContentType... contentTypes) {
		final ContentType contentType = request.contentType();
		try {
			acceptable(contentType, contentTypes);
		} catch (final WebException e) {
			// Only the unsupported-media-type status is logged; any other WebException passes
			// through without logging.
			if (HttpStatusCode.UNSUPPORTED_MEDIA_TYPE == e.statusCode()) {
				Requests.log(request, contentType + " is not an acceptable media type");
			}
			throw e;
		}
	}

	/**
	 * Reads base and path straight from the X-APEX-BASE and X-APEX-PATH headers and dereferences
	 * both, so the entity is expected to carry them, as entities built by headers() do.
	 */
	public static String documentBase(final Entity entity) {
		final EntityHeader b = entity.headers().header("X-APEX-BASE");
		final String base = b.value();
		final EntityHeader p = entity.headers().header("X-APEX-PATH");
		final String path = p.value();
		return BaseAndPath.documentBase(base, path);
	}

	/**
	 * The cast selects the RequestPaths overload, which reads base() and path() rather than the
	 * raw headers.
	 */
	public static String documentBase(final RequestEntity request) {
		return documentBase((RequestPaths) request);
	}

	public static String documentBase(final RequestPaths requestPaths) {
		return BaseAndPath.documentBase(requestPaths.base(), requestPaths.path());
	}

	/**
	 * The fields were copied from the servlet parameters when the wrapper was constructed, so this
	 * reads a snapshot.
	 */
	public static FormFields formFields(RequestEntity request) {
		return wrapper(request).formFields;
	}

	/**
	 * Starts from the original headers, merges in additionalHeaders when given, then merges the
	 * forwarded path (and GET when forceGet). The body is an empty stream, so the original payload
	 * is not carried over. The new wrapper shares the servlet request and principal, so session,
	 * form fields and diagnostics come from the same servlet request.
	 */
	public static RequestEntity forward(final RequestEntity request, final CharSequence path, final boolean forceGet,
			final EntityHeaders additionalHeaders) {
		EntityHeaders headers = request.headers();
		if (additionalHeaders != null) {
			headers = Entities.merge(request.headers(), additionalHeaders);
		}
		headers = Entities.merge(headers, forwardedPath(request, path, forceGet));
		final Entity forwardedEntity = Entities.entity(StreamCopy.emptyStream(), headers);
		// The existing wrapper is looked up only to reuse its servlet request; it throws if the
		// request has no wrapper inside.
		final RequestEntityWrapper existingRequest = wrapper(request);
		return new RequestEntityWrapper(forwardedEntity, existingRequest.req, request.principal());
	}

	/**
	 * GET, HEAD and DELETE never count as having content; any other method counts only when a
	 * Content-Type is present, so a POST with no Content-Type returns false.
	 */
	public static boolean hasContent(final RequestEntity request) {
		final String method = request.method();
		final boolean hasContent = !HttpMethod.GET.equals(method) && !HttpMethod.HEAD.equals(method)
				&& !HttpMethod.DELETE.equals(method);
		return hasContent ? request.contentType() != null : false;
	}

	/**
	 * Invalidates the container session only if one already exists; it never creates one.
	 */
	public static void invalidateSession(final RequestEntity request) {
		wrapper(request).invalidateSession();
	}

	/**
	 * Requests built by request() have the charset parameter removed from Content-Type, so a form
	 * post sent with a charset is still compared as the bare media type.
	 */
	public static boolean isHtmlForm(final RequestEntity request) {
		return FORM_DATA.matches(request.contentType());
	}

	public static boolean isRead(final RequestEntity request) {
		return HttpMethod.GET.equals(request.method()) || HttpMethod.HEAD.equals(request.method());
	}

	/**
	 * Only this file's two wrapper classes implement the private HttpTransport interface; anything
	 * else reports a non-standard port.
	 */
	public static boolean isStandardPort(final RequestPaths request) {
		if (request instanceof HttpTransport) {
			return ((HttpTransport) request).standardPort();
		}
		return false;
	}

	/**
	 * Writes to the per-request diagnostic context, which is DiagnosticContext.DISABLED when the
	 * Diagnostics service could not be acquired.
	 */
	public static void log(final RequestEntity request, final CharSequence text) {
		wrapper(request).log(text);
	}

	public static void log(final RequestEntity request, final Throwable t) {
		wrapper(request).log(t);
	}

	/*
	 * Merge the new headers and content into the existing request.
	 */
	public static RequestEntity merge(final RequestEntity existing, final Entity updated) throws IOException {
		// The body comes from updated while headers are the existing ones merged with updated's;
		// the servlet request and principal of existing are kept, so identity and session do not
		// change.
		final Entity mergedEntity = Entities.entity(updated.body(), Entities.merge(existing.headers(), updated.headers()));
		return new RequestEntityWrapper(mergedEntity, wrapper(existing).req, existing.principal());
	}

	/**
	 * Splits at the first '?' only: "a/b?x=1?y" gives ("a/b", "x=1?y"), "a?" gives ("a", "")
	 * because a positive limit keeps the trailing empty part, and a path with no '?' gives (path,
	 * null).
	 */
	public static Pair<String, String> pathAndQuery(final RequestPaths request) {
		final String path = request.path();
		final String[] segments = path.split("\\?", 2);
		if (segments.length == 1) {
			// no query string
			return Pair.pair(path, null);
		}
		return Pair.pair(segments[0], segments[1]);
	}

	/*
	 * Replaces the existing principal with the new principal.
	 */
	public static RequestEntity principal(RequestEntity request, CompoundPrincipal authenticatedUser) {
		// Wrapping in MutatedPrincipal rebuilds the headers so X-APEX-USER reflects the newly
		// identified principal's name.
		return new MutatedPrincipal(request, request.principal().identifiedAs(authenticatedUser));
	}

	public static String remoteUser(RequestEntity request) {
		return request.principal().getName();
	}

	/*
	 * Replaces the existing principal with the new principal.
	 */
	public static RequestEntity replacePrincipal(RequestEntity request, Principal principal,
			Class<? extends Principal> replaceTypesOf) {
		// Returns the very same request object, not a copy, when there is no replacement.
		if (principal == null) {
			// nothing to replace with
			return request;
		}
		CompoundPrincipal mutated = null;
		// Replacing the CompoundPrincipal type with a compound swaps in the new compound whole
		// instead of replacing a member inside the existing one.
		if (replaceTypesOf == CompoundPrincipal.class && principal instanceof CompoundPrincipal) {
			mutated = (CompoundPrincipal) principal;
		} else {
			final CompoundPrincipal existing = request.principal();
			mutated = existing.replace(replaceTypesOf, principal);
		}
		return new MutatedPrincipal(request, mutated);
	}

	/*
	 * Wraps a servlet request as a RequestEntity
	 */
	public static RequestEntity request(final HttpServletRequest request) throws IOException {
		// The header set carries X-APEX values derived from the servlet request; passing a null
		// principal makes the wrapper derive principals from the servlet request, and tenant
		// resolution runs last.
		final Entity entity = Entities.entity(StreamCopy.uncloseable(new HttpServletRequestBody(request)), headers(request));
		final RequestEntityWrapper req = new RequestEntityWrapper(entity, request, null);
		return tenant(request, req);
	}

	public static void secure(final RequestEntity request, final HttpServletResponse response) {
		wrapper(request).secure(response);
	}

	public static HttpServletRequest servletRequest(final RequestEntity request) {
		return wrapper(request).servletRequest();
	}

	/**
	 * Looks only at an existing session and returns null when there is none, so reading never
	 * creates a session.
	 */
	public static Object sessionAttribute(final RequestEntity request, final String attributeName) {
		return wrapper(request).sessionAttribute(attributeName);
	}

	/**
	 * Unlike the getter, this creates the session if needed before setting the attribute.
	 */
	public static void sessionAttribute(final RequestEntity request, final String attributeName, final Object value) {
		wrapper(request).sessionAttribute(attributeName, value);
	}

	public static TenantPrincipal tenant(final RequestEntity request) {
		// When no tenant principal is present, TenantPrincipal.noTenant() is returned instead of
		// null.
		TenantPrincipal tenant = principal(request, TenantPrincipal.class);
		if (tenant == null) {
			tenant = TenantPrincipal.noTenant();
		}
		return tenant;
	}

	/**
	 * The flag is static, so it applies to every request handled through this class; HTTPS is
	 * enforced only while both this flag and security.verifySSL are true.
	 */
	public static void verifyTransport(boolean verifyTransport) {
		Requests.verifyTransport = verifyTransport;
	}

	private static boolean checkConfig() {
		try {
			// security.verifySSL defaults to "true"; an IllegalStateException from the
			// configuration lookup yields false, which turns HTTPS enforcement off.
			return PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration().get("security.verifySSL", "true"), Boolean.class).booleanValue();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static FormFields formFields(final HttpServletRequest req) {
		// Adds one entry per value, so a parameter sent twice keeps both values in order; a null
		// map yields empty fields.
		MultiAssociativeArrays.Builder<String, String> fields = MultiAssociativeArrays.builder();
		Map<String, String[]> parameters = req.getParameterMap();
		if (parameters != null) {
			for (String name : parameters.keySet()) {
				String[] values = parameters.get(name);
				for (String v : values) {
					fields.add(name, v);
				}
			}
		}
		return new FormFields(fields.build());
	}

	/*
	 * Returns the headers that point the forwarded request at path. If forceGet is true, the method is also
	 * replaced with GET.
	 */
	private static EntityHeaders forwardedPath(RequestPaths request, CharSequence path, boolean forceGet) {
		CharSequence[] values = null;
		// Values alternate name and value: with forceGet true the result is X-APEX-METHOD=GET and
		// X-APEX-PATH=path, otherwise only X-APEX-PATH.
		if (forceGet) {
			values = new CharSequence[] { "X-APEX-METHOD", HttpMethod.GET, "X-APEX-PATH", path };
		} else {
			values = new CharSequence[] { "X-APEX-PATH", path };
		}
		return Entities.headers(values);
	}

	private static EntityHeaders headers(final HttpServletRequest request) {
		final String[] baseAndPath = BaseAndPath.baseAndPath(request);
		final String base = baseAndPath[0];
		final String path = baseAndPath[1];
		final String mediaType = request.getHeader(HttpHeader.CONTENT_TYPE.toString());
		final String method = request.getMethod();
		final String remoteAddress = request.getRemoteAddr();
		ContentType contentType = null;
		// The charset defaults to Text.defaultEncoding() when the Content-Type is missing or has
		// no charset parameter.
		String charset = Text.defaultEncoding();
		if (mediaType != null) {
			contentType = ContentType.contentType(mediaType);
			final String charsetParameter = contentType.parameter("charset");
			// Example: "text/html; charset=UTF-8" becomes Content-Type "text/html" with
			// X-APEX-CHARSET "UTF-8", so later media-type comparisons ignore the charset.
			if (charsetParameter != null) {
				contentType = contentType.removeParameter("charset");
				charset = charsetParameter;
			}
		}
		final HTTPRequestEntityHeaders requestHeaders = new HTTPRequestEntityHeaders(request);
		final EntityHeaders internalHeaders = internalHeaders(method, remoteAddress, base, path, contentType, charset);
		// Client headers named in ApexHeaders.ALL are removed first, so the X-APEX values that
		// reach the entity are the ones derived here from the servlet request.
		return Entities.merge(suppressInternalHeaders(requestHeaders), internalHeaders);
	}

	private static EntityHeaders internalHeaders(String method, String remoteAddress, String base, String path,
			ContentType contentType, String charset) {
		// Content-Type here may be null when the client sent none.
		return Entities.headers("X-APEX-METHOD", method, "X-APEX-BASE", base,
				"X-APEX-PATH", path, "X-APEX-CHARSET", charset, HttpHeader.CONTENT_TYPE, contentType,
				"X-APEX-REMOTE-ADDRESS", remoteAddress);
	}

	/**
	 * A role matches when any member principal's name equals it exactly and case-sensitively; a
	 * null role never matches.
	 */
	private static boolean isUserInRole(final CompoundPrincipal compoundPrincipal, final String name) {
		if (name == null) {
			return false;
		}
		for (final Principal principal : compoundPrincipal) {
			if (name.equals(principal.getName())) {
				return true;
			}
		}
		return false;
	}

	private static <T extends Principal> T principal(RequestEntity request, Class<T> type) {
		Principal principal = request.principal();
		T t = null;
		// Yields null when the request has no principal or its compound holds no member of the
		// requested type.
		if (principal != null && principal instanceof CompoundPrincipal) {
			CompoundPrincipal compound = (CompoundPrincipal) principal;
			t = compound.principal(type);
		}
		return t;
	}

	private static EntityHeaders suppressInternalHeaders(HTTPRequestEntityHeaders requestHeaders) {
		// drop any internal headers
		return Entities.suppress(requestHeaders, ApexHeaders.ALL);
	}

	/**
	 * A tenant already cached on the servlet request under TENANT_PRINCIPAL is reused through
	 * replacePrincipal; otherwise Tenants.tenant resolves one from the "tenantIdentifier"
	 * attribute, and the result is cached only when it carries a tenant principal, so a later wrap
	 * of the same servlet request skips resolution.
	 */
	private static RequestEntity tenant(final HttpServletRequest request, final RequestEntityWrapper req) {
		TenantPrincipal tenant = (TenantPrincipal) request.getAttribute(TENANT_PRINCIPAL);
		if (tenant == null) {
			final String tenantIdentifier = (String) request.getAttribute("tenantIdentifier");
			final RequestEntity tenantedRequest = Tenants.tenant(req, tenantIdentifier);
			tenant = tenantedRequest.principal().principal(TenantPrincipal.class);
			if (tenant != null) {
				request.setAttribute(TENANT_PRINCIPAL, tenant);
			}
			return tenantedRequest;
		}
		return replacePrincipal(req, tenant, TenantPrincipal.class);
	}

	/**
	 * NONE skips both checks; SECURE checks transport only, AUTHENTICATED checks identity only,
	 * and SECURE_AND_AUTHENTICATED checks both, transport first. The casts to RequestEntity hold
	 * because both HttpTransport implementers are RequestEntity.
	 */
	private static void verifySecurityConstraint(final HttpTransport transport, final CompoundPrincipal principal,
			final SecurityConfig securityConfig) {
		SecurityConstraint constraint = securityConfig.constraint();
		if (constraint != SecurityConstraint.NONE) {
			if (constraint == SecurityConstraint.SECURE || constraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
				// A non-HTTPS request is rejected only while verifyTransportRequired() is true;
				// otherwise the transport check is skipped.
				if (verifyTransportRequired() && !transport.secure()) {
					Requests.log((RequestEntity) transport, "must be accessed over https only");
					throw WebException.forbidden().reasons(Reason.reason(REASON_REQUIRES_SECURE_ACCESS,
							new TranslatableMessage(ResourceTemplateMessages.class, "ResourceTemplate.0",
									"This resource must be accessed over HTTPS only")));
				}
			}
			if (constraint == SecurityConstraint.AUTHENTICATED
					|| constraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
				// The user counts as unauthenticated when the primary principal is the anonymous
				// principal, which the wrapper installs when the servlet reports no user
				// principal.
				if (principal.primary().equals(AnonymousPrincipal.ANONYMOUS)) {
					Requests.log((RequestEntity) transport,
							"not a public resource, no user authenticated, not authorized");
					throw securityConfig.notAuthorized((RequestEntity) transport, AuthenticationStatus.INVALID);
				}
			}
		}
	}

	private static boolean verifyTransportRequired() {
		// Both the static flag and the configuration value must be true.
		return verifyTransport && checkConfig();
	}

	/**
	 * Recurses through any number of MutatedPrincipal layers until it reaches the innermost
	 * RequestEntityWrapper.
	 */
	private static RequestEntityWrapper wrapper(RequestEntity request) {
		if (request instanceof RequestEntityWrapper) {
			return (RequestEntityWrapper) request;
		}
		if (request instanceof MutatedPrincipal) {
			return wrapper(((MutatedPrincipal) request).request);
		}
		throw new IllegalStateException("No RequestEntityWrapper found in this request");
	}

	public static final ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");

	/**
	 * Cookie name handed to every wrapper's SecureSession.
	 */
	public static final String SECURE_COOKIE_NAME = "_com_ora_al_";

	private static final Log LOG = Log.get(Requests.class);

	private static final String REASON_REQUIRES_SECURE_ACCESS = "uri.scheme";

	/**
	 * Servlet request attribute key under which a resolved tenant principal is cached.
	 */
	public static final String TENANT_PRINCIPAL = "__tenant_principal";

	/**
	 * Starts true; verifyTransport(boolean) changes it for all requests.
	 */
	private static boolean verifyTransport = true;

	private Requests() {
		// stateless
	}

	/**
	 * Presents the target headers plus a synthetic X-APEX-USER header carrying the principal's
	 * name; when there is no principal or its name is null, the target headers are exposed
	 * unchanged.
	 */
	private static final class ApexUserHeader implements EntityHeaders {

		private final Iterable<String> names;

		private final EntityHeaders target;

		private final String user;

		ApexUserHeader(final EntityHeaders target, final CompoundPrincipal principal) {
			this.target = target;
			if (principal == null) {
				user = null;
			} else {
				user = principal.getName();
			}
			if (user == null) {
				names = target;
			} else {
				// A LinkedHashSet keeps the target's header order, appends X-APEX-USER last, and
				// leaves a single entry if the target already listed that name.
				final Set<String> headers = new LinkedHashSet<String>();
				Iterators.add(headers, target.iterator());
				headers.add("X-APEX-USER");
				names = headers;
			}
		}

		@Override
		public int compareTo(final EntityHeaders o) {
			// Comparison delegates to the target, so the added user header plays no part in
			// ordering.
			return target.compareTo(o);
		}

		@Override
		public EntityHeader header(final CharSequence name) {
			// The name match is case-insensitive, and while a user is set its value takes
			// precedence over any X-APEX-USER the target itself carries.
			if (user != null && "X-APEX-USER".equalsIgnoreCase(name.toString())) {
				return new EntityHeaderBase("X-APEX-USER") {

					@Override
					public String toString() {
						return Entities.string(this);
					}

					@Override
					public Iterable<String> values() {
						return Iterables.iterable(new String[] { ApexUserHeader.this.user });
					}
				};
			}
			return target.header(name);
		}

		@Override
		public Iterator<String> iterator() {
			return names.iterator();
		}

		@Override
		public String toString() {
			return Entities.toString(this);
		}

	}

	/**
	 * Presents another RequestEntity with a replaced compound principal; body, method, paths and
	 * transport are delegated, while headers are rebuilt so X-APEX-USER follows the new principal.
	 */
	@SuppressWarnings("unused")
	private static final class MutatedPrincipal implements RequestEntity, HttpTransport {

		private final EntityHeaders headers;

		private final CompoundPrincipal mutated;

		private final RequestEntity request;

		private MutatedPrincipal(final RequestEntity request, final CompoundPrincipal mutated) {
			this.request = request;
			this.mutated = mutated;
			headers = new ApexUserHeader(request.headers(), this.mutated);
		}

		@Override
		public String base() {
			return request.base();
		}

		@Override
		public InputStream body() throws IOException {
			return request.body();
		}

		@Override
		public void close() throws IOException {
			request.close();
		}

		@Override
		public ContentType contentType() {
			return request.contentType();
		}

		@Override
		public EntityHeaders headers() {
			return headers;
		}

		@Override
		public boolean isUserInRole(String name) {
			return Requests.isUserInRole(principal(), name);
		}

		@Override
		public String method() {
			return request.method();
		}

		@Override
		public String path() {
			return request.path();
		}

		@Override
		public CompoundPrincipal principal() {
			return mutated;
		}

		@Override
		public boolean secure() {
			// The cast holds only when the wrapped request is one of this file's two wrapper
			// classes, which are the only HttpTransport implementers.
			return ((HttpTransport) request).secure();
		}

		@Override
		public boolean standardPort() {
			return ((HttpTransport) request).standardPort();
		}

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append("Compound-Principal: ");
			b.append(mutated.toString());
			b.append("\n");
			b.append(headers().toString());
			return b.toString();
		}

		@Override
		public void verifySecurityConstraint(final SecurityConfig securityConfig) {
			Requests.verifySecurityConstraint(this, principal(), securityConfig);
		}

	}

	/**
	 * The innermost request object, holding the servlet request; method, base, path and content
	 * type are read from the entity's X-APEX and Content-Type headers rather than from the servlet
	 * request, so forwarded or merged headers take effect.
	 */
	private static final class RequestEntityWrapper implements RequestEntity, HttpTransport {

		private final DiagnosticContext diagnosticContext;

		private final Entity entity;

		private final FormFields formFields;

		private final CompoundPrincipal principal;

		private final HttpServletRequest req;

		private final SecureSession session;

		private static final String SECURE_PROTOCOL = "https";

		private RequestEntityWrapper(final Entity entity, final HttpServletRequest req, final CompoundPrincipal existingPrincipal) {
			// The principal is taken from the servlet request only when none is passed in, and the
			// entity is then re-merged with X-APEX-USER for that principal.
			diagnosticContext = diagnosticContext(req);
			this.req = req;
			principal = existingPrincipal == null ? principal(req) : existingPrincipal;
			this.entity = Entities.merge(entity, new ApexUserHeader(entity.headers(), principal));
			formFields = Requests.formFields(req);
			session = new SecureSession(req, Requests.SECURE_COOKIE_NAME);
		}

		@Override
		public String base() {
			final EntityHeader h = entity.headers().header("X-APEX-BASE");
			if (h == null) {
				return null;
			} else {
				return h.value();
			}
		}

		@Override
		public InputStream body() throws IOException {
			return entity.body();
		}

		@Override
		public void close() throws IOException {
			entity.close();
		}

		@Override
		public ContentType contentType() {
			final EntityHeader h = entity.headers().header(HttpHeader.CONTENT_TYPE);
			if (h == null) {
				return null;
			} else {
				// The header value is parsed again on every call; no ContentType is cached.
				return ContentType.contentType(h.value());
			}
		}

		@Override
		public EntityHeaders headers() {
			return entity.headers();
		}

		public void invalidateSession() {
			final HttpSession session = req.getSession(false);
			if (session != null) {
				session.invalidate();
			}
		}

		@Override
		public boolean isUserInRole(final String name) {
			return Requests.isUserInRole(principal, name);
		}

		@Override
		public String method() {
			final EntityHeader h = entity.headers().header("X-APEX-METHOD");
			if (h == null) {
				return null;
			} else {
				return h.value();
			}
		}

		@Override
		public String path() {
			final EntityHeader h = entity.headers().header("X-APEX-PATH");
			if (h == null) {
				return null;
			} else {
				return h.value();
			}
		}

		@Override
		public CompoundPrincipal principal() {
			return principal;
		}

		@Override
		public boolean secure() {
			// Counts as secure when the scheme is "https" or the container reports a secure
			// connection.
			return SECURE_PROTOCOL.equals(req.getScheme()) || req.isSecure();
		}

		public Object sessionAttribute(final String attributeName) {
			final HttpSession session = this.session.getSession(false);
			if (session != null) {
				return session.getAttribute(attributeName);
			}
			return null;
		}

		@Override
		public boolean standardPort() {
			final int serverPort = req.getServerPort();
			// A port of -1 counts as standard; otherwise 443 for secure and 80 for plain, so HTTPS
			// on 8443 gives false and HTTP on 80 gives true.
			return -1 == serverPort || (secure() ? serverPort == 443 : serverPort == 80);
		}

		@Override
		public String toString() {
			return entity.toString();
		}

		@Override
		public void verifySecurityConstraint(final SecurityConfig securityConfig) {
			@SuppressWarnings("hiding")
			final HttpTransport transport = this;
			@SuppressWarnings("hiding")
			final CompoundPrincipal principal = principal();
			Requests.verifySecurityConstraint(transport, principal, securityConfig);
		}

		void log(final CharSequence text) {
			diagnosticContext.log(text);
		}

		void log(final Throwable t) {
			diagnosticContext.log(t);
		}

		/**
		 * Any Throwable while acquiring the service is logged at fine level and diagnostics fall
		 * back to DISABLED, so construction still succeeds.
		 */
		private DiagnosticContext diagnosticContext(final HttpServletRequest req) {
			try {
				final Diagnostics diagnostics = ServiceLocator.acquire(Diagnostics.class);
				return diagnostics.diagnosticContext(req);
			} catch (final Throwable t) {
				Requests.LOG.fine(t);
			}
			return DiagnosticContext.DISABLED;
		}

		private void secure(final HttpServletResponse response) {
			session.secure(response);
		}

		private HttpServletRequest servletRequest() {
			return req;
		}

		private void sessionAttribute(final String attributeName, final Object value) {
			final HttpSession session = this.session.getSession(true);
			session.setAttribute(attributeName, value);
		}

		/**
		 * The first member is the anonymous principal or a ServletRequestPrincipal for the remote
		 * user, followed by a JDBCPrincipal from the "jdbcPrincipal" attribute when present, and
		 * then the ECID principal, which is always appended.
		 */
		private static CompoundPrincipal principal(final HttpServletRequest request) {
			List<Principal> principals = new ArrayList<Principal>(2);
			Principal principal = request.getUserPrincipal();
			if (principal == null) {
				principals.add(AnonymousPrincipal.ANONYMOUS);
			} else {
				principals.add(new ServletRequestPrincipal(request));
			}
			final JDBCPrincipal jdbcPrincipal = (JDBCPrincipal) request.getAttribute("jdbcPrincipal");
			if (jdbcPrincipal != null) {
				principals.add(jdbcPrincipal);
			}
			final ECIDPrincipal ecid = ECIDPrincipals.ecidPrincipal(request, false);
			principals.add(ecid);
			return CompoundPrincipal.compound(principals);
		}

	}

	/**
	 * Captures getRemoteUser() at construction; equality and hash code depend only on that name
	 * and both accept null.
	 */
	private static class ServletRequestPrincipal implements Principal, Serializable {

		private final String remoteUser;

		private static final long serialVersionUID = -856517306468537997L;

		ServletRequestPrincipal(final HttpServletRequest request) {
			this.remoteUser = request.getRemoteUser();
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ServletRequestPrincipal other = (ServletRequestPrincipal) obj;
			if (remoteUser == null) {
				if (other.remoteUser != null) {
					return false;
				}
			} else if (!remoteUser.equals(other.remoteUser)) {
				return false;
			}
			return true;
		}

		@Override
		public String getName() {
			return remoteUser;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (remoteUser == null ? 0 : remoteUser.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	/**
	 * Lets isStandardPort and verifySecurityConstraint query the transport details of both request
	 * wrappers through one type.
	 */
	private interface HttpTransport {

		boolean secure();

		boolean standardPort();

	}

}
