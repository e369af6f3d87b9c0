/*
 * An OAuth2 error (RFC 6749 section 5.2 and 4.1.2.1). The token endpoint renders it as a JSON
 * body, the authorization endpoint as a redirect back to the client carrying the error. Thrown
 * where no endpoint renders it, for example by the client authenticator, it answers as a web
 * error with its status (401 for invalid_client, otherwise 400) and the error as reason.
 */
package oracle.dbtools.rt.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.WebException;

public class OAuthException extends WebException {

	private OAuthException(final Error error) {
		super(error == Error.INVALID_CLIENT ? HttpStatusCode.UNAUTHORIZED : HttpStatusCode.BAD_REQUEST);
		this.error = error;
	}

	public OAuthException description(final Translatable description) {
		this.description = description;
		return this;
	}

	@Override
	public String getMessage() {
		return description == null ? error.code() : error.code() + ": " + description;
	}

	@Override
	public Iterable<Reason> reasons() {
		return Collections.singletonList(Reason.reason(error.code(),
				description == null ? new TranslatableMessage(error.code()) : description));
	}

	@Override
	public String toString() {
		return "OAuthException [" + getMessage() + "]";
	}

	public static OAuthException error(final Error error) {
		return new OAuthException(error);
	}

	/**
	 * The error as the token endpoint answers it: a JSON object with {@code error} and
	 * {@code error_description}, with the error's status.
	 */
	public static Entity render(final OAuthException e, final LocalePreference localePreference) {
		final String description = e.description == null ? null : e.description.toString(localePreference);
		final Entity json = OAuthAuthorization.jsonEntity("error", e.error.code(), "error_description", description);
		return Entities.merge(json, Entities.headers("X-APEX-STATUS-CODE",
				Integer.toString(e.statusCode().statusCode())));
	}

	/**
	 * The error as the authorization endpoint answers it: a redirect to the client carrying
	 * {@code error} and {@code state}. Without a verified redirect URI the error is answered to the
	 * resource owner instead.
	 */
	public static WebException redirect(final boolean fragment, final String redirectUri, final String state,
			final OAuthException e) {
		if (redirectUri == null) {
			return e;
		}
		final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
		parameters.add(Pair.pair("error", e.error.code()));
		if (e.description != null) {
			parameters.add(Pair.pair("error_description", e.description.toString(Collections.singletonList(Locale.getDefault()))));
		}
		if (state != null) {
			parameters.add(Pair.pair("state", state));
		}
		return redirect(fragment, redirectUri, parameters);
	}

	/**
	 * A redirect to {@code redirectUri} with the parameters in its query, or in its fragment when
	 * {@code fragment} is set.
	 */
	public static RedirectException redirect(final boolean fragment, final String redirectUri,
			final List<Pair<String, String>> parameters) {
		final StringBuilder location = new StringBuilder(redirectUri);
		char separator = fragment ? '#' : (redirectUri.indexOf('?') < 0 ? '?' : '&');
		for (final Pair<String, String> parameter : parameters) {
			location.append(separator);
			location.append(encode(parameter.first()));
			location.append('=');
			location.append(encode(parameter.second()));
			separator = '&';
		}
		return RedirectException.temporaryRedirect(location.toString());
	}

	private static String encode(final String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The error codes of RFC 6749 that this server answers */
	public enum Error {
		ACCESS_DENIED, INVALID_CLIENT, INVALID_GRANT, INVALID_REQUEST, UNSUPPORTED_GRANT_TYPE;

		/** @return the error code as sent, for example {@code access_denied} */
		public String code() {
			return name().toLowerCase();
		}
	}

	private Translatable description;
	private final Error error;

	private static final long serialVersionUID = 1L;
}
