/*
 * Receives the resource owner's decision posted from the approval page (oauth2/approval: the
 * pending approval id, allow or deny, and the session's CSRF token) and hands it to the OAuth
 * provider, which redirects back to the client with a code, a token or access_denied.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(
		provides = ResourceDispatcher.class
	)
public class ApprovalDecisionHandler extends RequestHandler {

	public ApprovalDecisionHandler() {
		super(META_DATA);
	}

	/**
	 * The provider answers by throwing the redirect to the client.
	 */
	@Override
	protected Entity post(final RequestEntity request) throws IOException {
		oauth.approveRequest(request);
		return entity();
	}

	@Reference
	private OAuthProvider oauth;

	static final String PATH = "oauth2/approval";

	public static final RequestHandlerMetaData META_DATA = metadata(PATH, HttpMethod.POST)
			.securityConfig(LogonRealm.OAUTH_APPROVALS.securityConfig()).validateCSRFToken(true).build();
}
