/*
 * Authenticates requests against password files in the configuration folder by delegating to a
 * file authenticator. The delegate is built in activate from the configuration folder and the
 * "apex" configuration, so activate must run before authenticate.
 */
package oracle.dbtools.rt.authentication.file;

import java.io.File;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.common.config.ConfigurationsProviders;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A {@link FileAuthenticator} service.
 * <p>
 * Authenticates a callback with respect to password files created in the
 * configuration folder.
 */
@Service(provides=Authenticator.class, priority=2)
public class FileAuthenticator implements Authenticator {
    /**
     * Constructs an instance.
     */
    public FileAuthenticator() {
        
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.auth.Authenticator#authenticate(javax.security.auth.callback.CallbackHandler)
     */
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        // The delegate is null until activate has run.
        return this.delegate.authenticate(callbackHandler);
    }

    /**
     * Each activation builds a fresh delegate from the current folder and configuration and
     * replaces the previous one.
     */
    protected void activate(final ServiceProperties props) throws Exception {
        Configuration conf = ConfigurationsProviders.instance().get("apex");
        final File confFolder = ConfigurationFolder.INSTANCE.getFolder();
        this.delegate = new oracle.dbtools.auth.file.FileAuthenticator(confFolder, conf);
    }

    /**
     * Volatile, so a delegate assigned during activation is visible to threads that authenticate
     * later.
     */
    private volatile oracle.dbtools.auth.file.FileAuthenticator delegate;
}
