// Values of the X-Frame-Options header.
package oracle.dbtools.rt.web;

public enum FrameOptions {
    DENY, SAMEORIGIN
}
