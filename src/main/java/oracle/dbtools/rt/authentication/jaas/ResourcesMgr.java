/*
 * Supplies strings for the JAAS code; the default value is ignored.
 */
package oracle.dbtools.rt.authentication.jaas;

/**
 * Fake resources
 */
class ResourcesMgr {
    public static String getString(String value, String defaultValue) {
        // Returns the key itself, so messages show the key text.
        return value;
    }
}
