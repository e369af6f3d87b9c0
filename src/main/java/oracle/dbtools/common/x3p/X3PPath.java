// The names of an element and its ancestors from the root of a document; selects the elements at that path.
package oracle.dbtools.common.x3p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

public final class X3PPath implements X3PSelector {

    public static X3PPath path(QName... names) {
        return new X3PPath(Arrays.asList(names));
    }

    /**
     * Copies the parent's names before appending the children, so the parent is left unchanged;
     * parent /a with children b and c gives /a/b/c.
     */
    public static X3PPath path(X3PPath parent, QName... children) {
        List<QName> names = new ArrayList<>(parent.names);
        names.addAll(Arrays.asList(children));
        return new X3PPath(names);
    }

    private X3PPath(List<QName> names) {
        // Copied and wrapped read-only, so later changes to the caller's array or list cannot
        // alter this path, its hash code or its equality.
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    @Override
    public Boolean apply(X3PElement element) {
        // Selects an element only when its whole path equals this one name by name, so /a/b
        // selects neither /a/b/c nor /c/a/b.
        return equals(element.path());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof X3PPath && names.equals(((X3PPath) other).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (QName name : names) {
            // Each name is prefixed by a slash, and a QName with a namespace prints as {uri}local,
            // so names a and b give /a/b.
            b.append('/').append(name);
        }
        return b.toString();
    }

    private final List<QName> names;
}
