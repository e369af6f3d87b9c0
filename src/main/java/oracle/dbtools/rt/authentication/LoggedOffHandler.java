// The page after sign-out, GET signed-out?r={id}: it sends the user on to the realm's sign-on form.
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides = ResourceDispatcher.class)
public class LoggedOffHandler extends RequestHandler {

    public LoggedOffHandler() {
        super(META_DATA);
    }

    @Override
    protected Entity get(final RequestEntity request) throws IOException {
        LogonRealm realm = LogonRealm.realm(request);
        if (LogonRealm.NONE == realm) {
            throw WebException.badRequest();
        }
        // keeps the start path of the pre-logon session that sign-out left
        throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
    }

    private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(LogonRealm.loggedOffTemplate(), HttpMethod.GET)
            .securityConfig(SecurityConfigs.SECURE).build();
}
