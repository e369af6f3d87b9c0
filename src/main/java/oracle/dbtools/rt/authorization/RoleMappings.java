/*
 * Holds role-to-role mappings as URI templates and expands a set of roles through them until no
 * new roles appear. Instances are immutable: add returns a new instance with the merged mappings,
 * which lets AdditionalRolesMapper swap them atomically. Mappings are built from property pairs
 * whose value is a comma-separated list of target roles, read from a file or passed in directly.
 */
package oracle.dbtools.rt.authorization;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.config.PropertiesConfiguration;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

/**
 * Implements role to role mapping used by authenticators.
 *
 */
class RoleMappings {

    RoleMappings(final AssociativeArray<String, String> roleMappings) {
        this(build(roleMappings), null);
    }

    /**
     * Constructs an instance.
     *
     * @param file
     * @throws IOException if there's a problem reading the file
     */
    RoleMappings(final File file) throws IOException {
        this(RoleMappings.read(file));
    }

    /**
     * Adds a new role mapping.
     *
     * @param roleMappings
     * @return a new instance with the mapping added
     */
    RoleMappings add(final AssociativeArray<String, String> roleMappings) {
        // The new mappings are merged with the existing ones into a fresh instance; this instance
        // is not modified.
        return new RoleMappings(AssociativeArrays.merge(build(roleMappings), this.mappings), null);
    }

    /**
     * The unused Void parameter keeps this constructor distinct from the public one, since both
     * would otherwise erase to a constructor taking a single AssociativeArray.
     */
    private RoleMappings(final AssociativeArray<URITemplate, List<URITemplate>> mappings,
            final Void marker) {
        this.mappings = mappings;
    }

    /**
     * Worklist expansion: each popped role is recorded, then for every template that matches it,
     * its decoded parameters are encoded into each target, and any result not yet recorded is
     * queued. For example, with "a" mapped to "b,c" and "b" mapped to "d", the input "a" yields a,
     * b, c, d.
     */
    Collection<String> map(final Iterable<String> orginal) {
    	final Deque<String> working = new ArrayDeque<>();
        Iterables.add(working, orginal, true);
        final Set<String> all = new LinkedHashSet<>();
        while (!working.isEmpty()) {
            final String role = working.pop();
            all.add(role);
            for (final Iterator<URITemplate> iterator = this.mappings.iterator(); iterator.hasNext(); ) {
                final URITemplate from = iterator.next();
                if (from.matches(role)) {
                    final List<URITemplate> targets = this.mappings.get(from);
                    for (final URITemplate target : targets) {
                        final Map<String, String> params = from.decode(role);
                        final String encoded = target.encode(params);
                        // Skipping roles already recorded keeps cyclic mappings such as "a" to "b"
                        // and "b" to "a" from looping forever.
                        if (!all.contains(encoded)) {
                            working.addLast(encoded);
                        }
                    }
                }
            }
        }
        // The guard avoids building the joined strings when fine logging is off.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Mapped: " + Iterables.join(orginal, ", ") + " to: " + Iterables.join(all, ", "));
        }
        return all;
    }

    private static AssociativeArray<URITemplate, List<URITemplate>> build(final AssociativeArray<String, String> roleMappings) {
        final AssociativeArrays.Builder<URITemplate, List<URITemplate>> mappings = AssociativeArrays.builder();
        for (String f: roleMappings) {
            final URITemplate from = URITemplates.uriTemplate(f);
            final List<URITemplate> targets = new ArrayList<>();
            // Each target in the comma-separated value becomes its own template, so one source
            // role can map to several roles.
            for (final String t : Text.commaDelimited(roleMappings.get(f))) {
                final URITemplate to = URITemplates.uriTemplate(t);
                targets.add(to);
            }
            mappings.add(from,  targets);
        }
        return mappings.build();
    }

    private static AssociativeArray<String, String> read(final File file) throws IOException {
        // A missing file gives empty mappings rather than an error; read failures on an existing
        // file propagate as IOException.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = Files.inputStream(file);
                return new PropertiesConfiguration(in);
            }
            finally {
                // Closes the stream in finally, including when parsing throws.
                Closeables.close(in);
            }

        }
        else {
            return AssociativeArrays.empty();
        }
    }

    private static final Log LOG = Log.get(RoleMappings.class);
    private final AssociativeArray<URITemplate, List<URITemplate>> mappings;
}
