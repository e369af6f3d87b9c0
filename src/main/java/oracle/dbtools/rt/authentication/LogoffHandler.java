/*
 * Serves GET requests on the sign-out URI by finding the logon realm named in the request's r
 * parameter and throwing whatever WebException that realm's logoff returns, so get never returns
 * normally.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class LogoffHandler extends RequestHandler {
	
	public static final String URI = "sign-out";

	public LogoffHandler() {
		super(META_DATA);
	}

	@Override
	protected Entity get(final RequestEntity request) throws IOException {
		LogonRealm realm = LogonRealm.realm(request);
		throw realm.logoff(request);
	}

	/**
	 * Bound to LogonRealm's sign-out?r={id} template for GET only, with the SECURE security
	 * config.
	 */
	private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(LogonRealm.logoffTemplate(), HttpMethod.GET).securityConfig(SecurityConfigs.SECURE).build();

}
