// The principals of a request (user, roles, database pool, tenant, ...) held together, the first being the primary one.
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CompoundPrincipal implements Principal, Iterable<Principal>, Serializable {

    /**
     * @return the principals as one, nested compounds flattened; null when there are none
     */
    public static CompoundPrincipal compound(Iterable<? extends Principal> principals) {
        if (principals == null) {
            return null;
        }
        List<Principal> all = new ArrayList<>();
        flatten(all, principals);
        return all.isEmpty() ? null : new CompoundPrincipal(all);
    }

    public static CompoundPrincipal compound(Principal... principals) {
        return principals == null ? null : compound(java.util.Arrays.asList(principals));
    }

    private CompoundPrincipal(List<Principal> principals) {
        this.principals = Collections.unmodifiableList(principals);
    }

    /**
     * @return the first principal of the given type, or null
     */
    public <T extends Principal> T principal(Class<T> type) {
        for (Principal p : principals) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /**
     * @return a copy where the principals of the given type give way to the given principal, which
     *         takes the place of the first of them (or comes last when there was none)
     */
    public CompoundPrincipal replace(Class<? extends Principal> type, Principal principal) {
        List<Principal> replaced = new ArrayList<>(principals.size() + 1);
        boolean added = false;
        for (Principal p : principals) {
            if (type.isInstance(p)) {
                if (!added && principal != null) {
                    flatten(replaced, Collections.singletonList(principal));
                }
                added = true;
            } else {
                replaced.add(p);
            }
        }
        if (!added && principal != null) {
            flatten(replaced, Collections.singletonList(principal));
        }
        return new CompoundPrincipal(replaced);
    }

    /**
     * @return a copy whose identity is the given user: the user's principals come first, and they
     *         replace the existing primary principal and any existing principals of the same types
     */
    public CompoundPrincipal identifiedAs(Iterable<? extends Principal> user) {
        List<Principal> identity = new ArrayList<>();
        flatten(identity, user);
        if (identity.isEmpty()) {
            return this;
        }
        List<Principal> all = new ArrayList<>(identity);
        for (int i = 1; i < principals.size(); i++) {
            Principal p = principals.get(i);
            if (!sameType(identity, p)) {
                all.add(p);
            }
        }
        return new CompoundPrincipal(all);
    }

    public Principal primary() {
        return principals.get(0);
    }

    /**
     * @return the name of the primary principal
     */
    @Override
    public String getName() {
        return primary().getName();
    }

    @Override
    public Iterator<Principal> iterator() {
        return principals.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompoundPrincipal && principals.equals(((CompoundPrincipal) obj).principals);
    }

    @Override
    public int hashCode() {
        return principals.hashCode();
    }

    @Override
    public String toString() {
        return principals.toString();
    }

    private static boolean sameType(List<Principal> principals, Principal p) {
        for (Principal existing : principals) {
            if (existing.getClass() == p.getClass()) {
                return true;
            }
        }
        return false;
    }

    private static void flatten(List<Principal> all, Iterable<? extends Principal> principals) {
        for (Principal p : principals) {
            if (p instanceof CompoundPrincipal) {
                all.addAll(((CompoundPrincipal) p).principals);
            } else if (p != null) {
                all.add(p);
            }
        }
    }

    private final List<Principal> principals;
    private static final long serialVersionUID = 1L;
}
