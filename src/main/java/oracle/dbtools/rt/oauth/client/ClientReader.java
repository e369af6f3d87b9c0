/*
 * Reads a client from its JSON representation: name, description, authFlow (AUTH_CODE, IMPLICIT
 * or CLIENT_CRED), redirectURI, supportEmail and privileges (an array of privilege names). Other
 * members are ignored. A new client id and secret are generated for each client read; storage keeps
 * the ones a client already has. Invalid input answers 400 Bad Request.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Builds a Client from a JSON object token by token. It then validates the client, checks that
 * redirecting flows have a redirect URI, and stamps freshly generated credentials on it.
 */
public class ClientReader implements TreeReader<TenantEntity> {

	public ClientReader(final Validator validator) {
		this.validator = validator;
	}

	@Override
	public TenantEntity read(final CompoundPrincipal principal, final InputStream content) throws IOException {
		final Client client = new Client();
		final Iterator<JSONToken> tokens = JSONParser.read(content);
		try {
			// The body must begin with an object. Empty input or any other first token, such as an
			// array, answers 400 with the target "client".
			if (!tokens.hasNext() || tokens.next().type() != JSONToken.Type.START_OBJECT) {
				throw invalid("client", null);
			}
			while (tokens.hasNext()) {
				final JSONToken token = tokens.next();
				// Reading stops at the closing brace of the object, so tokens after it are never
				// consumed.
				if (token.type() == JSONToken.Type.END_OBJECT) {
					break;
				}
				final String name = token.propertyName();
				// privileges is handled before a single value is read because its value is an
				// array, which the scalar branch below would reject.
				if (Client.PRIVILEGES.equals(name)) {
					privileges(client, tokens);
					continue;
				}
				final JSONToken value = tokens.next();
				// A nested object or array under any other member, known or not, answers 400
				// naming that member. For example, {"name":{}} fails with the target name.
				if (value.type() == JSONToken.Type.START_OBJECT || value.type() == JSONToken.Type.START_ARRAY) {
					throw invalid(name, null);
				}
				// A member whose name matches none of the branches below has its scalar value read
				// and then dropped, so unknown members are ignored.
				final String text = value.stringValue();
				if (Client.NAME.equals(name)) {
					client.name(text);
				} else if (Client.DESCRIPTION.equals(name)) {
					client.description(text);
				} else if (Client.AUTH_FLOW.equals(name)) {
					client.authFlow(authFlow(text));
				} else if (Client.REDIRECT_URI.equals(name)) {
					client.redirectUri(text);
				} else if (Client.SUPPORT_EMAIL.equals(name)) {
					client.supportEmail(text);
				}
			}
		} catch (final IllegalStateException e) {
			// An IllegalStateException raised while reading tokens becomes a 400 on "client", with
			// the exception attached as cause.
			throw invalid("client", e);
		} finally {
			// The token iterator is closed on every path, including when one of the 400 errors
			// above is thrown.
			Closeables.close(tokens);
		}
		validator.validate(client);
		// Only AUTH_CODE and IMPLICIT redirect back to the client. CLIENT_CRED needs no redirect
		// URI.
		final boolean redirects = client.authFlow() == ApprovalRequest.AuthFlow.AUTH_CODE
				|| client.authFlow() == ApprovalRequest.AuthFlow.IMPLICIT;
		// Because the URI is trimmed, a blank value such as "   " counts as missing.
		if (redirects && (client.redirectUri() == null || client.redirectUri().trim().isEmpty())) {
			throw WebException.badRequest(Reason.reason(Client.REDIRECT_URI, new TranslatableMessage(
					"A redirect URI is required for the " + client.authFlow() + " flow")));
		}
		// A new id and secret are generated on every read, updates included. JDBCClients.existing
		// later copies the stored pair back over them for an update.
		client.clientId(Identifiers.randomIdentifier());
		client.clientSecret(Identifiers.randomIdentifier());
		return client;
	}

	/**
	 * Matches the flow name ignoring case, so "implicit" gives IMPLICIT. A null text returns null
	 * and is left to the validator; any other unknown name answers 400 on authFlow.
	 */
	private static ApprovalRequest.AuthFlow authFlow(final String text) {
		if (text == null) {
			return null;
		}
		for (final ApprovalRequest.AuthFlow flow : ApprovalRequest.AuthFlow.values()) {
			if (flow.name().equalsIgnoreCase(text)) {
				return flow;
			}
		}
		throw invalid(Client.AUTH_FLOW, null);
	}

	/**
	 * A null value leaves the list empty, and anything but an array of strings answers 400. A
	 * repeated name is kept once, in order of first appearance, so ["b","a","b"] gives [b, a].
	 */
	private static void privileges(final Client client, final Iterator<JSONToken> tokens) {
		JSONToken token = tokens.next();
		if (token.type() == JSONToken.Type.NULL_VALUE) {
			return;
		}
		if (token.type() != JSONToken.Type.START_ARRAY) {
			throw invalid(Client.PRIVILEGES, null);
		}
		for (token = tokens.next(); token.type() != JSONToken.Type.END_ARRAY; token = tokens.next()) {
			if (token.type() != JSONToken.Type.STRING_VALUE) {
				throw invalid(Client.PRIVILEGES, null);
			}
			if (!client.privileges().contains(token.stringValue())) {
				client.privileges().add(token.stringValue());
			}
		}
	}

	/**
	 * Builds a 400 whose reason names the target member, and attaches the cause only when one is
	 * given.
	 */
	private static WebException invalid(final String target, final Throwable cause) {
		final WebException e = WebException.badRequest(Reason.reason(target, new TranslatableMessage(
				"The value of " + target + " is not valid")));
		return cause == null ? e : e.cause(cause);
	}

	private final Validator validator;
}
