/*
 * Authenticates requests in the resource templates realm by handing each one to a
 * ContainerSessionVerifiers instance built once at construction. The class logger is adapted to
 * the plugin logging interface so the verifiers can log through it.
 */
package oracle.dbtools.rt.authentication.container;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.container.ContainerSessionVerifiers;
import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;

/**
 * {@link RealmAuthenticator} service.
 * <p>
 * Authenticates a callback with respect to an application container.
 *
 */
@Service
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class LegacyContainerSessionVerifierService extends SessionAuthenticatorBase implements
        RealmAuthenticator {

    /**
     * Constructs an instance.
     */
    public LegacyContainerSessionVerifierService() {
        // The verifiers take the plugin logging type, so the class logger is wrapped rather than
        // passed directly.
        final oracle.dbtools.plugin.api.logging.Log log = new LegacyLoggingAdaptor(LOG);
        this.authenticators = new ContainerSessionVerifiers(log);
    }

    @Override
    protected AuthenticationResult verify(CallbackHandler callbackHandler) {
        // The result is whatever the container verifiers decide; nothing is added or changed here.
        return authenticators.authenticate(callbackHandler);
    }

    private final ContainerSessionVerifiers authenticators;
    /**
     * Static, so it is initialised before any constructor runs and is ready when the constructor
     * wraps it.
     */
    private static final Log LOG = Log.get(LegacyContainerSessionVerifierService.class);
}
