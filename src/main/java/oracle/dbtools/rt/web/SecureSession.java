package oracle.dbtools.rt.web;

import java.net.URI;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Binds a secure session to a random secure-id that must also be presented as a cookie.
 */
public class SecureSession {
    private final HttpServletRequest req;
    private final boolean verify;
    private final String cookieName;
    
    public SecureSession(HttpServletRequest req, String cookieName) {
        this.req = req;
        this.cookieName = cookieName;
        this.verify = req.isSecure();
    }

    public HttpSession getSession(boolean create) {
        if ( verify ) {
            HttpSession session = req.getSession(create);
            if (create) {
              // an existing session whose secure id matches the cookie is kept
              if (matches(secureId(), cookieValue())) {
                return session;
              }
              // if creating, create a random secure id
              String secureId = Identifiers.randomIdentifier();
              session.setAttribute(ATTRIBUTE_NAME, secureId);
              return session;
            } else {
              // if session doesn't exist, then return null
              if ( session==null ) {
                return null;
              }
              try {
                  // retrieve both secure-id from session and cookie
                  String secureId = secureId();
                  String cookieValue = cookieValue();
                  // if they are the same, then we can use it
                  if ( matches(secureId,cookieValue) ) {
                      return session;
                  } else {
                      // otherwise, invalidate the session and return null
                      session.invalidate();
                      return null;
                  }
              } catch (IllegalStateException e) {
                  // invalid, return null
                  return null;
              }
            }
        }
        return req.getSession(create);
    }

    void secure(HttpServletResponse response) {
        // No return 'value' from this function. It modifies
        // the response provided, if the necessary preconditions
        // are set.
        String secureId = secureId();
        URI base = base();
        if ( verify && secureId!=null ) {
            StringBuilder headerValue = new StringBuilder();
            headerValue.append(cookieName);
            headerValue.append('=');
            headerValue.append(secureId);
            headerValue.append("; Domain=");
            headerValue.append(base.getHost());
            headerValue.append("; Path=");
            headerValue.append(base.getPath());
            headerValue.append("; Secure; HttpOnly");
            response.addHeader(HttpHeader.SET_COOKIE.text(), headerValue.toString());
        }
    }
    
    private URI base() {
        String[] baseAndPath = BaseAndPath.baseAndPath(req);
        String base = baseAndPath[0];
        return URI.create(base);
    }
    
    private boolean matches(String expected, String actual) {
        return expected!=null && expected.equals(actual);
    }
    
    private String secureId() {
        HttpSession session = req.getSession(false);
        if ( session==null ) {
            return null;
        }
        return (String) session.getAttribute(ATTRIBUTE_NAME);
    }
    
    private String cookieValue() {
        Cookie[] cookies = req.getCookies();
        if (!NullOrEmpty.nullOrEmpty(cookies)) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static final String ATTRIBUTE_NAME = "_secure_id_";
}
