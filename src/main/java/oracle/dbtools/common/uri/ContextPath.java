// The context path of the web application: "" for the root context, else "/" followed by its name.
package oracle.dbtools.common.uri;

public final class ContextPath {

    ContextPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextPath && ((ContextPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;
}
