// A header value kept in its encoded form (the CharSequence) together with its decoded content.
package oracle.dbtools.rt.web;

public interface EncodedValue extends CharSequence {
    CharSequence content();
}
