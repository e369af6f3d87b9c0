// Makes modified views of servlet requests, e.g. with extra attributes.
package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequests {

    @Inject
    public HttpRequests() {
    }

    /**
     * Each call starts a fresh Builder with no attributes. The request passed in is never changed.
     * Only the wrapper returned by build sees the added attributes.
     */
    public Builder modify(HttpServletRequest request) {
        return new Builder(request);
    }

    public static final class Builder {
        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        /** The attribute, in the built request, hides any of the same name in the original. */
        public Builder addAttribute(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        public HttpServletRequest build() {
            // The map is copied here. Adding to this builder after build, or building again,
            // therefore leaves a request already built unchanged.
            return new AttributesRequest(request, new LinkedHashMap<>(attributes));
        }

        private final HttpServletRequest request;
        private final Map<String, Object> attributes = new LinkedHashMap<>();
    }

    private static final class AttributesRequest extends HttpServletRequestWrapper {
        AttributesRequest(HttpServletRequest request, Map<String, Object> attributes) {
            super(request);
            this.attributes = attributes;
        }

        @Override
        public Object getAttribute(String name) {
            // This tests containsKey rather than for null, so an attribute added with a null value
            // still hides the original's attribute of that name and yields null.
            return attributes.containsKey(name) ? attributes.get(name) : super.getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            // Names from the wrapped request come first, then the added ones. The set drops a name
            // present in both, so each name appears once.
            Set<String> names = new LinkedHashSet<>(Collections.list(super.getAttributeNames()));
            names.addAll(attributes.keySet());
            return Collections.enumeration(names);
        }

        @Override
        public void setAttribute(String name, Object value) {
            // A name this wrapper holds is updated only in its own map, and the original's value
            // stays hidden beneath it. Any other name passes through to the wrapped request.
            if (attributes.containsKey(name)) {
                attributes.put(name, value);
            } else {
                super.setAttribute(name, value);
            }
        }

        @Override
        public void removeAttribute(String name) {
            // Removing from both places keeps a removed added attribute from revealing the
            // original's attribute of the same name.
            attributes.remove(name);
            super.removeAttribute(name);
        }

        /**
         * Filled from the builder's copy and changed afterwards only by setAttribute and
         * removeAttribute.
         */
        private final Map<String, Object> attributes;
    }
}
