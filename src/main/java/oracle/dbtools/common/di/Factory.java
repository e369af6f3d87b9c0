// Creates objects with their @Inject constructor's parameters supplied by the injector.
package oracle.dbtools.common.di;

public interface Factory {
    /** A new instance of the type, built through its @Inject constructor (or its no-argument one). */
    <T> T newInstance(Class<T> type);
}
