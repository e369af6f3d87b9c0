/*
 * Authenticates credentials through JAAS login modules registered under the "listener" entry.
 * Activate picks the JAAS configuration first, and authenticate then runs a login against it for
 * each request. A successful login yields the subject's principals, and any login failure yields
 * an unknown result.
 */
package oracle.dbtools.rt.authentication.jaas;

import java.io.File;
import java.net.URI;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.sun.security.auth.login.ConfigFile;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;

/**
 * An {@link Authenticator} service.
 * <p>
 * Authenticates usernames and passwords using JAAS login modules.
 */
@Service(provides=Authenticator.class, priority=5)
public class JaasAuthenticator extends AuthenticatorBase {
	/**
	 * Set only by activate, after the "listener" entry has been confirmed to exist.
	 */
	private Configuration conf;
	static final String JAAS_APP_NAME = "listener";
    
    
    public JaasAuthenticator() {
        
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        final Subject subject = new Subject();
        try {
            // The configuration from activate decides which login modules run, and the callback
            // handler supplies the credentials.
            LoginContext ctx = new LoginContext(JAAS_APP_NAME, subject, callbackHandler, conf);
            ctx.login();
        }
        catch (LoginException e) {
            // Any login failure, including rejected credentials, returns unknown rather than
            // invalid.
            LOG.fine(e);
            return AuthenticationResult.unknown();
        }
        // The principals are those the login modules added to the subject during login.
        return AuthenticationResult.valid(subject.getPrincipals());
    }

    /**
     * A configured file path is resolved against the configuration folder and used if the file
     * exists. Otherwise the default JAAS configuration is used. If neither provides a "listener"
     * entry, the service is reported as not available.
     */
    protected void activate(final ServiceProperties properties) {
    	Configuration conf = null;
    	try {
    		final String jaasConf = GlobalConfiguration.globalConfiguration().get("security.jaas.configFile");
			if( jaasConf!=null) {
				final File confFolder = ConfigurationFolder.INSTANCE.getFolder();
				final File confFile = Files.file(confFolder, jaasConf);
				if(confFile.exists()){
					final URI uri = confFile.toURI();
					if (uri != null) {
					    try{
					        conf = new ConfigFile(uri);
					    }catch (SecurityException e) {
                        	LOG.warning(e);
                        }
					}
				}
			}
    	}catch(java.lang.IllegalStateException e) {
    		// If the global configuration or folder lookup throws IllegalStateException, it is
    		// logged and the default configuration is tried instead.
    		LOG.fine(e);
    	}
    	
    	if(conf==null){
        	try {
        		conf = Configuration.getConfiguration();
            }
        	catch (SecurityException e) {
            	LOG.fine(e);
            }
    	}
    	AppConfigurationEntry[] appConfigurationEntry = null;
    	try {
			// Any failure here is rethrown as NotAvailableException, including the case where no
			// configuration was found and conf is still null.
			appConfigurationEntry = conf.getAppConfigurationEntry(JAAS_APP_NAME);
		} catch (Throwable t) {
            throw new NotAvailableException(JaasAuthenticator.class, t);		}
    	if(conf==null || appConfigurationEntry==null){
            throw new NotAvailableException(JaasAuthenticator.class);
    	}
    	this.conf = conf;
    }

    private static final Log LOG = Log.get(JaasAuthenticator.class);
}
