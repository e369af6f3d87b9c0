/*
 * One tenant's cache of resource module metadata: the list of its published modules and each
 * published module with its templates, handlers and parameters, held as set by the
 * cache.metadata.modules settings. Invalidating a module drops it and the list, so both are read
 * again on their next use.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.util.List;
import java.util.function.Supplier;

import com.google.common.cache.Cache;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;

public class MetadataCache {

    MetadataCache(CacheConfiguration configuration) {
        this.entries = configuration.builder().build();
    }

    /**
     * Drops the module and the list of modules, so the module's changes are seen on next use.
     * 
     * @param id the id of a module that changed, was added or was deleted
     */
    public void invalidateModule(TenantIdentifier id) {
        entries.invalidate(id);
        entries.invalidate(MODULES);
    }

    /**
     * @param loader reads the tenant's published modules (without their templates) when they are
     *        not cached
     * @return the tenant's published modules
     */
    @SuppressWarnings("unchecked")
    public List<ResourceModule> modules(Supplier<List<ResourceModule>> loader) {
        List<ResourceModule> modules = (List<ResourceModule>) entries.getIfPresent(MODULES);
        if (modules == null) {
            modules = loader.get();
            entries.put(MODULES, modules);
        }
        return modules;
    }

    /**
     * @param id the id of a module
     * @param loader reads the published module with its templates when it is not cached; may
     *        return null
     * @return the module, or null if it is not a published module
     */
    public ResourceModule module(TenantIdentifier id, Supplier<ResourceModule> loader) {
        ResourceModule module = (ResourceModule) entries.getIfPresent(id);
        if (module == null) {
            module = loader.get();
            if (module != null) {
                entries.put(id, module);
            }
        }
        return module;
    }

    private final Cache<Object, Object> entries;

    private static final Object MODULES = new Object();
}
