// The web toolkit gateway's view of a request: the CGI environment handed to owa.init_cgi_env.
package oracle.dbtools.apex;

import java.util.ArrayList;
import java.util.List;

public final class OWA {

    private OWA() {
    }

    /** The names and values of the CGI environment, in the order they were added */
    public static class Headers {

        public Headers() {
        }

        /**
         * @param value may be {@code null}, passed as an empty value
         */
        public void addHeader(String name, String value) {
            names.add(name);
            values.add(value == null ? "" : value);
        }

        public int getSize() {
            return names.size();
        }

        public String[] getNames() {
            return names.toArray(new String[0]);
        }

        public String[] getValues() {
            return values.toArray(new String[0]);
        }

        private final List<String> names = new ArrayList<String>();
        private final List<String> values = new ArrayList<String>();
    }
}
