// The kinds of authentication a resource can require; each names the RealmAuthenticator services that serve it.
package oracle.dbtools.rt.authentication;

public enum AuthenticationRealm {
    /** Public: no authentication */
    NONE,
    /** A signed-on user's session */
    SESSION,
    /** The sign-on form's user name and password */
    LOGON,
    /** The users of RESTful services: container users, bearer tokens, workspace sessions */
    RESOURCE_TEMPLATES,
    /** OAuth clients, by their client id and secret */
    OAUTH_CLIENT,
    /** A resource owner's user name and password, checked by the Authenticator services */
    RESOURCE_OWNER
}
