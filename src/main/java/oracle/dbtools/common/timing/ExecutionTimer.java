// A named timer: each start() begins a measurement that is added to the timer when stopped.
package oracle.dbtools.common.timing;

public interface ExecutionTimer {
    ExecutionTiming start();

    /** Builds a named timer. */
    interface Builder {
        ExecutionTimer build();
    }
}
