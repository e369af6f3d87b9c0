// The injector: builds @Provides classes (one instance each) and other objects through their @Inject constructors.
package oracle.dbtools.common.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceLocatorException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * A parameter of type T named N (by {@code @Named}) is satisfied, in this order, by: a value bound with
 * {@link #bind(Class, String, Object)} under that name and a fitting type; for an unnamed parameter, this injector
 * when T is {@link Factory}, the @Provides class of the highest priority that is a T, the service that the
 * {@link ServiceLocator} hands out for T, or a concrete T with an @Inject constructor. An unsatisfied {@link Optional}
 * parameter gets null.
 */
public final class Injector implements Factory {

    public Injector(Iterable<Class<?>> provided) {
        for (Class<?> c : provided) {
            this.provided.add(c);
        }
        this.provided.sort(Comparator.comparingInt(Injector::priority).reversed().thenComparing(Class::getName));
    }

    /** Binds a value to the type (and its supertypes) for parameters carrying @Named(name), or no @Named if name is null. */
    public synchronized <T> Injector bind(Class<T> type, String name, T value) {
        bindings.put(new Key(type, name), value);
        return this;
    }

    /** The instance of the @Provides class of the highest priority that is a T, or null if there is none. */
    public <T> T instance(Class<T> type) {
        List<T> all = instances(type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The instances of the @Provides classes that are a T, highest priority first; each is created once. */
    public synchronized <T> List<T> instances(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Class<?> c : provided) {
            if (type.isAssignableFrom(c)) {
                result.add(type.cast(singleton(c)));
            }
        }
        return result;
    }

    /** The @Provides classes, highest priority first. */
    public List<Class<?>> provided() {
        return new ArrayList<>(provided);
    }

    @Override
    public <T> T newInstance(Class<T> type) {
        Constructor<?> ctor = constructor(type);
        if (ctor == null) {
            throw new IllegalStateException("No @Inject or no-argument constructor in " + type.getName());
        }
        Class<?>[] types = ctor.getParameterTypes();
        Annotation[][] annotations = ctor.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String name = null;
            boolean optional = false;
            for (Annotation a : annotations[i]) {
                if (a instanceof Named) {
                    name = ((Named) a).value();
                } else if (a instanceof Optional) {
                    optional = true;
                }
            }
            Object value = resolve(types[i], name);
            if (value == null && !optional) {
                throw new IllegalStateException("Nothing provides " + (name == null ? "" : "@Named(\"" + name + "\") ")
                        + types[i].getName() + " for " + type.getName());
            }
            args[i] = value;
        }
        try {
            ctor.setAccessible(true);
            return type.cast(ctor.newInstance(args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Creating " + type.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Creating " + type.getName() + " failed", e);
        }
    }

    /** Closes the instances created by this injector that can be closed. */
    public synchronized void close() {
        for (Object instance : singletons.values()) {
            if (instance instanceof AutoCloseable && instance != this) {
                try {
                    ((AutoCloseable) instance).close();
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger(Injector.class.getName()).log(java.util.logging.Level.FINE,
                            e.getMessage(), e);
                }
            }
        }
        singletons.clear();
    }

    private synchronized Object resolve(Class<?> type, String name) {
        for (Map.Entry<Key, Object> binding : bindings.entrySet()) {
            Key key = binding.getKey();
            if (java.util.Objects.equals(key.name, name) && type.isAssignableFrom(key.type)) {
                return binding.getValue();
            }
        }
        if (name != null) {
            return null;
        }
        if (type == Factory.class || type == Injector.class) {
            return this;
        }
        Object provided = instance(type);
        if (provided != null) {
            return provided;
        }
        try {
            Object service = ServiceLocator.acquire(type, new String[0]);
            if (service != null) {
                return service;
            }
        } catch (ServiceLocatorException e) {
            // the service locator is not set up
        }
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && injectable(type) != null) {
            return singleton(type);
        }
        return null;
    }

    private Object singleton(Class<?> c) {
        Object instance = singletons.get(c);
        if (instance == null) {
            instance = newInstance(c);
            singletons.put(c, instance);
        }
        return instance;
    }

    private static Constructor<?> injectable(Class<?> type) {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            if (ctor.isAnnotationPresent(Inject.class)) {
                return ctor;
            }
        }
        return null;
    }

    private static Constructor<?> constructor(Class<?> type) {
        Constructor<?> ctor = injectable(type);
        if (ctor != null) {
            return ctor;
        }
        try {
            return type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static int priority(Class<?> c) {
        Priority p = c.getAnnotation(Priority.class);
        return p == null ? 0 : p.value();
    }

    private static final class Key {
        Key(Class<?> type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).type == type && java.util.Objects.equals(((Key) o).name, name);
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + java.util.Objects.hashCode(name);
        }

        final Class<?> type;
        final String name;
    }

    private final List<Class<?>> provided = new ArrayList<>();
    private final Map<Key, Object> bindings = new LinkedHashMap<>();
    private final Map<Class<?>, Object> singletons = new LinkedHashMap<>();
}
