/*
 * Renders the HTML sign-on form from the sign-on.html template for GET requests on the sign-on
 * URI. The template values come from the request's realm and its existing session: the base path,
 * the realm id, the session's CSRF token, and any sign-on message that LogonRealm.notAuthorized or
 * logoff stored in a PreLogonState. Without a session the form is not rendered. Instead, the
 * realm's notAuthorized redirect is thrown.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service(provides = ResourceDispatcher.class)
public class LogonFormHandler extends TemplateRequestHandler {

    public LogonFormHandler() {
        super(META_DATA, TEMPLATE);
    }

    @Override
    protected Map<String, String> values(final RequestEntity request) {
        LogonRealm realm = LogonRealm.realm(request);
        SessionState sessionState = SessionState.session(request);
        if (sessionState == null) {
            // With no session, notAuthorized with UNKNOWN picks no failure message, so
            // PreLogonState falls back to the realm's default message and attaches a new session
            // to the redirect. The redirect goes back to sign-on?r={id}. The NONE realm instead
            // gives a plain not-authorized error.
            throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
        } else {
            // Starts from the variables decoded from the sign-on template, such as the id from the
            // r parameter, and adds the remaining values to that map.
            Map<String, String> values = META_DATA.uriTemplate().decode(request.path());
            values.put("base", request.base());
            values.put("logon-realm", realm.id());
            values.put("csrf-token", sessionState.csrfToken());
            Serializable state = sessionState.state();
            // Only a PreLogonState carries a message; any other session state renders an empty
            // message slot.
            if (state instanceof PreLogonState) {
                PreLogonState preLogon = (PreLogonState)state;
                values.put("sign-on-message", spacer(preLogon.signOnMessage()));
            } else {
                values.put("sign-on-message", "");
            }
            return values;
        }
    }
    
    /**
     * Wraps a non-empty message in a div padded with non-breaking spaces; a null or empty message
     * yields the empty string, so no empty box is rendered.
     */
    private String spacer(String msg){
        StringBuilder b = new StringBuilder();
        if (!NullOrEmpty.nullOrEmpty(msg)){
            b.append("<div>&nbsp;");
            b.append(msg);
            b.append("&nbsp;</div>");
        }
        return b.toString();
    }

    private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(LogonRealm.logonTemplate(), HttpMethod.GET).securityConfig(SecurityConfigs.SECURE).build();

    private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "sign-on.html", "sign-on-message");
}
