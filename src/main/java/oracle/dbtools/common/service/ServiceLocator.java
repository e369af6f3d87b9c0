// The service registry: finds the @Service classes, creates each once, injects its @Reference fields and activates it.
package oracle.dbtools.common.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;

/**
 * Keeps all its state in static fields guarded by LOCK, and creates services lazily on the first
 * acquire or injection; setup must run first, or registry() throws.
 */
public final class ServiceLocator {

    private ServiceLocator() {
    }

    /** Finds the @Service classes the class loader sees in the oracle.dbtools packages; creates none of them yet. */
    public static void setup(ClassLoader classLoader) {
        synchronized (LOCK) {
            List<Entry> entries = new ArrayList<>();
            for (Class<?> c : ClassPathScan.annotated(classLoader, Service.class)) {
                // Abstract classes and interfaces are skipped because instance() can only create a
                // class through its no-argument constructor.
                if (!Modifier.isAbstract(c.getModifiers()) && !c.isInterface()) {
                    entries.add(new Entry(c));
                }
            }
            // Sorting before grouping makes each per-type list inherit the order, so acquire tries
            // a priority-5 service before a priority-0 one.
            entries.sort(ORDER);
            Map<Class<?>, List<Entry>> byType = new HashMap<>();
            for (Entry entry : entries) {
                for (Class<?> type : entry.provides) {
                    byType.computeIfAbsent(type, t -> new ArrayList<>()).add(entry);
                }
            }
            all = entries;
            providers = byType;
            // Starts a fresh activation record, so teardown only deactivates services created
            // after this setup.
            activated.clear();
            LOG.fine("Found " + entries.size() + " services");
        }
    }

    /** Creates and activates the services marked immediate. */
    public static void activateImmediates() {
        synchronized (LOCK) {
            for (Entry entry : registry()) {
                // A service that fails to start is logged and marked unavailable inside
                // instance(), so one failure does not stop the remaining immediates.
                if (entry.service.immediate()) {
                    entry.instance();
                }
            }
        }
    }

    /** Deactivates the activated services, last activated first, and forgets every service. */
    public static void teardown() {
        synchronized (LOCK) {
            // A dependency finishes activating, and is recorded, before the service it was
            // injected into, so the reversed order deactivates dependents before what they use.
            List<Entry> reversed = new ArrayList<>(activated);
            Collections.reverse(reversed);
            for (Entry entry : reversed) {
                try {
                    entry.lifecycle("deactivate");
                } catch (Throwable t) {
                    // A failing deactivate is only logged, so every other activated service still
                    // gets its deactivate call.
                    LOG.log(Level.WARNING, "Deactivating " + entry.type.getName() + " failed", t);
                }
            }
            activated.clear();
            // After this, acquire and activateImmediates throw until setup runs again.
            all = null;
            providers = null;
        }
    }

    /**
     * The available service of the highest priority that provides the type.
     *
     * @throws ServiceLocatorException if there is none
     */
    public static <T> T acquire(Class<T> type) {
        // An empty filter matches every entry because the loop in matches runs zero times.
        T service = acquire(type, new String[0]);
        if (service == null) {
            throw new ServiceLocatorException("No service available for: " + type.getName());
        }
        return service;
    }

    /**
     * The available service of the highest priority that provides the type and whose properties hold each
     * name/value pair of the filter; null if there is none.
     */
    public static <T> T acquire(Class<T> type, String... filter) {
        synchronized (LOCK) {
            // The entries are in priority order and an unavailable one yields null, so with
            // priorities 10 (unavailable) and 0 the priority-0 service is returned.
            for (Entry entry : entries(type)) {
                if (entry.matches(filter)) {
                    Object instance = entry.instance();
                    if (instance != null) {
                        // Throws ClassCastException if @Service(provides) lists a type the class
                        // does not implement.
                        return type.cast(instance);
                    }
                }
            }
            return null;
        }
    }

    /** Every available service that provides the type, highest priority first. */
    public static <T> Iterable<T> acquireAll(Class<T> type) {
        return all(type, new String[0]);
    }

    private static <T> List<T> all(Class<T> type, String[] filter) {
        synchronized (LOCK) {
            List<T> result = new ArrayList<>();
            for (Entry entry : entries(type)) {
                if (entry.matches(filter)) {
                    // Unlike acquire, this creates every matching service, not only the first
                    // available one.
                    Object instance = entry.instance();
                    if (instance != null) {
                        result.add(type.cast(instance));
                    }
                }
            }
            return result;
        }
    }

    private static List<Entry> registry() {
        if (all == null) {
            throw new ServiceLocatorException("The service locator has not been set up");
        }
        return all;
    }

    private static List<Entry> entries(Class<?> type) {
        // Called only for its set-up check; providers is null until setup runs.
        registry();
        List<Entry> entries = providers.get(type);
        return entries == null ? Collections.<Entry>emptyList() : entries;
    }

    private static String[] filter(Property[] properties) {
        // Flattens the properties into name, value, name, value, the layout matches() reads, so
        // two properties give an array of four.
        String[] filter = new String[properties.length * 2];
        for (int i = 0; i < properties.length; i++) {
            filter[2 * i] = properties[i].name();
            filter[2 * i + 1] = properties[i].value();
        }
        return filter;
    }

    /** The value for a @Reference field: the best matching service, or all of them for an Iterable/List field. */
    private static Object reference(Field field) {
        String[] filter = filter(field.getAnnotation(Reference.class).properties());
        Class<?> fieldType = field.getType();
        // Only these exact declared types receive every match; an ArrayList field, for example, is
        // resolved as a single service of type ArrayList.
        if (fieldType == Iterable.class || fieldType == List.class || fieldType == java.util.Collection.class) {
            Type generic = field.getGenericType();
            if (!(generic instanceof ParameterizedType)) {
                throw new ServiceLocatorException("Cannot tell the service type of " + field);
            }
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            // For List<Foo<Bar>> the raw Foo is looked up; a wildcard or type variable makes the
            // cast below throw ClassCastException.
            if (element instanceof ParameterizedType) {
                element = ((ParameterizedType) element).getRawType();
            }
            return all((Class<?>) element, filter);
        }
        Object value = acquire(fieldType, filter);
        if (value == null) {
            // This propagates through inject() into instance(), so a missing dependency leaves the
            // dependent service unavailable too.
            throw new ServiceLocatorException("No service available for: " + fieldType.getName()
                    + (filter.length == 0 ? "" : " with " + java.util.Arrays.toString(filter)));
        }
        return value;
    }

    /**
     * An entry goes NEW, CREATING, then ACTIVE or UNAVAILABLE; UNAVAILABLE is never retried until
     * setup builds new entries.
     */
    private enum State { NEW, CREATING, ACTIVE, UNAVAILABLE }

    private static final class Entry {
        Entry(Class<?> type) {
            this.type = type;
            this.service = type.getAnnotation(Service.class);
            Set<Class<?>> provided = new LinkedHashSet<>();
            // Explicit provides replace the default, which covers the class and only the
            // interfaces it declares directly, not those of superclasses or superinterfaces.
            if (service.provides().length > 0) {
                Collections.addAll(provided, service.provides());
            } else {
                provided.add(type);
                Collections.addAll(provided, type.getInterfaces());
            }
            this.provides = provided;
            Map<String, String> props = new LinkedHashMap<>();
            for (Property p : service.properties()) {
                // With a property name repeated, the later value wins.
                props.put(p.name(), p.value());
            }
            this.properties = new ServiceProperties(props);
        }

        boolean matches(String[] filter) {
            // The loop needs a whole pair, so with a filter of length 3 only the pair at 0 and 1
            // is checked; a name the service lacks yields null and fails the match.
            for (int i = 0; i + 1 < filter.length; i += 2) {
                if (!filter[i + 1].equals(properties.get(filter[i]))) {
                    return false;
                }
            }
            return true;
        }

        /** The created service; null if it is unavailable. A service still being created is handed out as it is. */
        Object instance() {
            switch (state) {
            case ACTIVE:
            case CREATING:
                // Returning a service that is still being created breaks reference cycles: if A
                // references B and B references A, B receives A before A's activate has run.
                return instance;
            case UNAVAILABLE:
                return null;
            default:
                break;
            }
            // Set before construction so that a cycle reaching this entry again returns instead of
            // recursing.
            state = State.CREATING;
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                instance = ctor.newInstance();
                // Injection runs before activate so that activate sees its references filled.
                inject();
                lifecycle("activate");
                state = State.ACTIVE;
                // Recorded only after activate succeeds, so teardown deactivates only fully
                // activated services.
                activated.add(this);
                return instance;
            } catch (Throwable t) {
                // newInstance wraps constructor exceptions in InvocationTargetException; lifecycle
                // has already unwrapped those thrown by activate, so a NotAvailableException is
                // recognised either way.
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                if (cause instanceof NotAvailableException) {
                    LOG.log(Level.FINE, type.getName() + " is not available", cause);
                } else {
                    LOG.log(Level.WARNING, "Service " + type.getName() + " could not be started and is left out", cause);
                }
                state = State.UNAVAILABLE;
                instance = null;
                return null;
            }
        }

        private void inject() throws IllegalAccessException {
            // Walks the superclasses so inherited @Reference fields, such as the query field of
            // UsesQuery, are filled as well.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Reference.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // Resolving a reference may create and activate other services
                        // recursively; that works because the thread already holds LOCK and Java
                        // monitors are reentrant.
                        field.set(instance, reference(field));
                    }
                }
            }
        }

        /** Calls the first activate/deactivate(ServiceProperties) found walking up from the class, if any. */
        void lifecycle(String name) throws Throwable {
            // Only the first method found walking up is called, so a subclass's method hides its
            // superclass's; the parameter must be exactly ServiceProperties.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name, ServiceProperties.class);
                    m.setAccessible(true);
                    m.invoke(instance, properties);
                    return;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                } catch (InvocationTargetException e) {
                    // Unwrapping lets callers see the method's own exception, such as
                    // NotAvailableException, instead of the reflection wrapper.
                    throw e.getCause();
                }
            }
        }

        final Class<?> type;
        final Service service;
        final Set<Class<?>> provides;
        final ServiceProperties properties;
        State state = State.NEW;
        Object instance;
    }

    /**
     * reversed() applies only to priority, so ties stay in ascending class-name order: A and B at
     * priority 1 with C at priority 3 give C, A, B.
     */
    private static final Comparator<Entry> ORDER = Comparator
            .comparingInt((Entry e) -> e.service.priority()).reversed()
            .thenComparing(e -> e.type.getName());

    /**
     * Every public method synchronizes on this private object, so setup, teardown and creation
     * never interleave.
     */
    private static final Object LOCK = new Object();
    /**
     * The order in which services finished activating, read in reverse by teardown.
     */
    private static final List<Entry> activated = new ArrayList<>();
    private static List<Entry> all;
    private static Map<Class<?>, List<Entry>> providers;
    private static final Logger LOG = Logger.getLogger(ServiceLocator.class.getName());
}
