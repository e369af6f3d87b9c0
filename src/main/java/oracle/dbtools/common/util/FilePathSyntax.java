// Checks that a (decoded) path is a plain path to a file or folder: no control characters, none of
// \ < > " | * ? { }, and no "." or ".." segments; a relative path may not start with '/'.
package oracle.dbtools.common.util;

public final class FilePathSyntax {

    private FilePathSyntax() {
    }

    public static boolean isValid(String path, boolean relative) {
        if (path == null) {
            return false;
        }
        if (relative && path.startsWith("/")) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 0x20 || c == 0x7f || ILLEGAL.indexOf(c) != -1) {
                return false;
            }
        }
        for (String segment : path.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static final String ILLEGAL = "\\<>\"|*?{}";
}
