// One configured database pool: its connection settings, and how a request URL that names it maps onto it.
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class PoolMap {

    PoolMap(String name, String url, String username, String password) {
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /** @return the name of the pool (its configuration name) */
    public String name() {
        return name;
    }

    /** @return the user the pool connects as */
    public String username() {
        return username;
    }

    /** @return a new connection to the pool's database */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    /** @return the identifier of the pool the request uses */
    public String poolIdentifier(String contextPath, String url) {
        return name;
    }

    /** @return the context path of a request that named this pool: the servlet context path plus the pool's segment */
    public String contextPath(String contextPath, String url) {
        return contextPath + "/" + name;
    }

    /** @return the rest of the request path after the pool's segment */
    public String pathInfo(String contextPath, String url) {
        String path = path(url).substring(contextPath.length() + name.length() + 1);
        return path.isEmpty() ? null : path;
    }

    /** @return the workspace the pool is bound to, or null when the pool serves every workspace */
    public String workspaceIdentifier() {
        return null;
    }

    /*
     * 1 when the request path (below the context path) is /<name>/..., 0 when it is just /<name>, -1 otherwise.
     */
    int match(String contextPath, String url) {
        String path = path(url);
        if (!path.startsWith(contextPath)) {
            return -1;
        }
        String rest = path.substring(contextPath.length());
        String prefix = "/" + name;
        if (rest.equals(prefix)) {
            return 0;
        }
        return rest.startsWith(prefix + "/") ? 1 : -1;
    }

    /* The path of an absolute URL, without its query. */
    static String path(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : url.indexOf('/', start + 3);
        if (start == -1) {
            return "";
        }
        int query = url.indexOf('?', start);
        return query == -1 ? url.substring(start) : url.substring(start, query);
    }

    @Override
    public String toString() {
        return "PoolMap [name=" + name + ", url=" + url + ", username=" + username + "]";
    }

    private final String name;
    private final String url;
    private final String username;
    private final String password;
}
