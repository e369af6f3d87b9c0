// Finds the classes of the oracle.dbtools packages that a class loader sees and that carry an annotation.
package oracle.dbtools.common.service;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import com.google.common.reflect.ClassPath;

public final class ClassPathScan {

    private ClassPathScan() {
    }

    /** The classes under oracle.dbtools visible to the loader that are annotated with the annotation. */
    public static List<Class<?>> annotated(ClassLoader loader, Class<? extends Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        final ClassPath classPath;
        try {
            classPath = ClassPath.from(loader);
        } catch (IOException e) {
            throw new ServiceLocatorException("Cannot scan the class path", e);
        }
        for (ClassPath.ClassInfo info : classPath.getAllClasses()) {
            String pkg = info.getPackageName();
            if (!pkg.equals(PACKAGE) && !pkg.startsWith(PACKAGE + ".")) {
                continue;
            }
            try {
                Class<?> c = Class.forName(info.getName(), false, loader);
                if (c.isAnnotationPresent(annotation)) {
                    found.add(c);
                }
            } catch (Throwable t) {
                // a class that cannot be loaded here cannot be a service either
            }
        }
        return found;
    }

    private static final String PACKAGE = "oracle.dbtools";
}
