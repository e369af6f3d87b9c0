// Signs a user on with the credentials posted by the sign-on form: POST sign-on-check?r={id}.
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Registered as a ResourceDispatcher service; the shown code overrides only post, and its metadata
 * pairs the sign-on check template with POST.
 */
@Service(provides = ResourceDispatcher.class)
public class LogonCheckHandler extends RequestHandler {

    public LogonCheckHandler() {
        super(META_DATA);
    }

    @Override
    protected Entity post(final RequestEntity request) throws IOException {
        LogonRealm realm = LogonRealm.realm(request);
        // logon hands back the response as an exception, so post throws it and never returns an
        // Entity normally.
        throw realm.logon(request);
    }

    /**
     * The sign-on check asks for HTTPS without an authentication realm, since the user is not yet
     * signed on, and asks for the CSRF token to be validated; being static, it is set at class
     * load, before the constructor passes it on.
     */
    private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(LogonRealm.logonCheckTemplate(), HttpMethod.POST)
            .securityConfig(SecurityConfigs.SECURE).validateCSRFToken(true).build();
}
