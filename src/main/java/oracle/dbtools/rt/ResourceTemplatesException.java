/*
 * Turns a WebException into a servlet response exception that carries the same status code and
 * reasons. It also keeps the extra data that certain subtypes add. An authentication failure
 * contributes its challenge. A redirect contributes a target location and session attributes. When
 * the exception is serviced, these become a WWW-Authenticate header, a Location header and a fresh
 * HTTP session before the parent writes the error response.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.authentication.AuthenticationException;
import oracle.dbtools.rt.web.HasSessionAttributes;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.SecureSession;
import oracle.dbtools.rt.web.WebException;

class ResourceTemplatesException extends ServletResponseException {

	/**
	 * Null unless the cause was an AuthenticationException.
	 */
	private final AuthenticationChallenge challenge;
	/**
	 * Both redirectLocation and session are set only when the cause is a RedirectException, and
	 * are null together otherwise.
	 */
	private final String redirectLocation;
	private final AssociativeArray<String, Object> session;

    private static final long serialVersionUID = 22594325184309882L;

	/**
	 * Resolves the redirect location against the application's context path, so a relative
	 * location is interpreted from the context root.
	 */
	ResourceTemplatesException(URI contextPath,WebException cause) {
		super(cause.statusCode().statusCode(), cause, adapt(cause.reasons()));
		if ( cause instanceof AuthenticationException) {
			this.challenge = ((AuthenticationException)cause).challenge();
		} else {
			challenge = null;
		}
		if ( cause instanceof RedirectException) {
			// A RedirectException must also implement HasSessionAttributes, or this cast throws
			// ClassCastException.
			this.session = ((HasSessionAttributes)cause).session();
			String location = ((RedirectException)cause).redirectLocation();
			this.redirectLocation = URIs.resolve(contextPath, location).toASCIIString();
		} else {
			this.session = null;
			this.redirectLocation = null;
		}
	}

	/**
	 * Keeps the redirect location exactly as the cause reported it, without resolving it against a
	 * context path.
	 */
	ResourceTemplatesException(WebException cause) {
		super(cause.statusCode().statusCode(), cause, adapt(cause.reasons()));
		if ( cause instanceof AuthenticationException) {
			this.challenge = ((AuthenticationException)cause).challenge();
		} else {
			challenge = null;
		}
		if ( cause instanceof RedirectException) {
			this.session = ((HasSessionAttributes)cause).session();
			this.redirectLocation = ((RedirectException)cause).redirectLocation();
		} else {
			this.session = null;
			this.redirectLocation = null;
		}
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		LocalePreference preference = LocalePreferences.INSTANCE.preference(req);
		// A challenge equal to NO_CHALLENGE is treated like no challenge, so no WWW-Authenticate
		// header is sent.
		if ( this.challenge != null && !Challenges.NO_CHALLENGE.equals(this.challenge)) {
			resp.setHeader(HttpHeader.WWW_AUTHENTICATE.text(), this.challenge.toString(preference));
		}
		if ( this.redirectLocation != null) {
			UriRequest uri = UriRequest.uriRequest(req);
			// Resolves the stored location against the base URI of the current request to form the
			// Location header value.
			String absUri = URIs.resolve(uri.getBaseURI(), this.redirectLocation).toASCIIString();;
			resp.setHeader(HttpHeader.LOCATION.text(), absUri);
		}
		// Invalidates any existing session, then creates a new one through SecureSession with the
		// secure cookie name and copies every carried attribute into it, so none of the old
		// session's attributes survive.
		if ( this.session != null ) {
			HttpSession httpSession = req.getSession(false);
			if ( httpSession != null ) {
				httpSession.invalidate();
			}
			httpSession = new SecureSession(req, Requests.SECURE_COOKIE_NAME).getSession(true);
			for (Iterator iterator =  this.session.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				Object value = this.session.get(name);
				httpSession.setAttribute(name, value);
			}
		}
		// The headers and session must be set before this call, because the parent writes the
		// error response.
		return super.service(request, response);
	}

	/**
	 * Copies each reason eagerly into a list, rebuilding it as the HTTP errors Reason type with
	 * the same target and message, since the parent constructor expects that type.
	 */
	private static Iterable<oracle.dbtools.http.errors.Reason> adapt(Iterable<Reason> reasons) {
		List<oracle.dbtools.http.errors.Reason> adapted = new ArrayList<oracle.dbtools.http.errors.Reason>();
		for (Iterator<Reason> iterator = reasons.iterator(); iterator.hasNext();) {
			Reason reason = iterator.next();
			adapted.add(oracle.dbtools.http.errors.Reason.reason(reason.target(), reason.reason()));
		}
		return adapted;
	}
}
