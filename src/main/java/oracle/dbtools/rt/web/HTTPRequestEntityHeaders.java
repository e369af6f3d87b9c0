// The headers of a servlet request as EntityHeaders.
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaderBase;
import oracle.dbtools.rt.entity.EntityHeaders;

/**
 * Nothing is cached: every call asks the wrapped servlet request again, so results follow what the
 * container reports at that moment.
 */
class HTTPRequestEntityHeaders implements EntityHeaders {

    HTTPRequestEntityHeaders(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public EntityHeader header(CharSequence name) {
        // A null name or a header the request does not carry gives null rather than an empty
        // header.
        if (name == null) {
            return null;
        }
        Enumeration<String> values = request.getHeaders(name.toString());
        if (values == null || !values.hasMoreElements()) {
            return null;
        }
        // The values are copied out of the one-shot Enumeration into a list, so the returned
        // header can be iterated any number of times.
        final List<String> list = Collections.list(values);
        // The header reports the name as the client cased it, not as the caller asked for it.
        return new EntityHeaderBase(canonical(name.toString())) {
            @Override
            public Iterable<String> values() {
                return list;
            }
        };
    }

    @Override
    public Iterator<String> iterator() {
        Enumeration<String> names = request.getHeaderNames();
        // The servlet API lets a container return null here when it denies access to headers; that
        // case gives an empty iterator.
        List<String> list = names == null ? new ArrayList<String>() : Collections.list(names);
        return list.iterator();
    }

    @Override
    public int compareTo(EntityHeaders o) {
        // The order is by textual rendering, so two header sets compare equal only when they print
        // the same.
        return toString().compareTo(Entities.toString(o));
    }

    @Override
    public String toString() {
        return Entities.toString(this);
    }

    /** The name as the client sent it. */
    private String canonical(String name) {
        // This is a linear scan over all header names, so every header() lookup costs one more
        // pass. The first case-insensitive match wins, so a request for "content-type" yields
        // "Content-Type" if the client sent it that way. With no match, the name is returned as
        // given.
        for (Iterator<String> names = iterator(); names.hasNext();) {
            String n = names.next();
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return name;
    }

    private final HttpServletRequest request;
}
