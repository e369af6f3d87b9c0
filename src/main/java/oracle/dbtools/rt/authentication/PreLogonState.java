/*
 * Holds the state kept in an unauthenticated session between being sent to sign on and submitting
 * the form, namely the localized sign-on message LogonFormHandler shows. preLogonState reuses the
 * PreLogonState already in the request's session. Otherwise it creates one and attaches a new
 * unauthenticated session holding it to the redirect. It then stores the given message or the
 * realm's default. Instances are mutable, and equality depends only on the message.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.util.Locale;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;

public class PreLogonState implements Serializable {

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PreLogonState other = (PreLogonState)obj;
        if (signOnMessage == null) {
            if (other.signOnMessage != null) return false;
        } else if (!signOnMessage.equals(other.signOnMessage)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((signOnMessage == null) ? 0 : signOnMessage.hashCode());
        return result;
    }

    public String signOnMessage() {
        return signOnMessage;
    }

    /**
     * A null message resets to the empty string. Otherwise the translatable is rendered once for
     * the given locale preferences and stored as a plain string. Returns this for chaining.
     */
    public PreLogonState signOnMessage(final Iterable<Locale> localePreference, final Translatable msg) {
        if (msg == null) {
            this.signOnMessage = NO_MESSAGE;
        } else {
            this.signOnMessage = msg.toString(localePreference);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PreLogonState [signOnMessage=");
        builder.append(signOnMessage);
        builder.append("]");
        return builder.toString();
    }

    /**
     * When the session already holds a PreLogonState, only its message is updated and the redirect
     * carries no new session. A null message falls back to realm.message(); if that is null too,
     * any existing message is kept.
     */
    public static RedirectException preLogonState(RequestEntity request, RedirectException redirect, LogonRealm realm, String startPath, Translatable message) {
        PreLogonState preLogon = preLogonState(request);
        if (preLogon == null) {
            preLogon = new PreLogonState();
            // SessionAuthenticator reads back this same attribute name after a valid sign-on to
            // recover the start path and realm.
            AssociativeArray<String, Object> session = AssociativeArrays.builder().add("_com.oracle.al", SessionState.unauthenticatedSession(startPath, realm, preLogon)).build();
            redirect.session(session);
        }
        if (message == null) {
            message = realm.message();
        }
        if (message != null) {
            preLogon.signOnMessage(LocalePreference.preference(request), message);
        }
        return redirect;
    }

    /**
     * Returns null when there is no session or its state is not a PreLogonState.
     */
    private static PreLogonState preLogonState(RequestEntity request) {
        PreLogonState preLogon = null;
        SessionState sessionState = SessionState.session(request);
        if (sessionState != null) {
            Serializable state = sessionState.state();
            if (state instanceof PreLogonState) {
                preLogon = (PreLogonState)state;
            }
        }
        return preLogon;
    }

    private String signOnMessage = NO_MESSAGE;

    private static final String NO_MESSAGE = "";

    private static final long serialVersionUID = -1730023011519015816L;

}
