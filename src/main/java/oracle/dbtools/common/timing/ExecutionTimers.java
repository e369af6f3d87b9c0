// Creates named execution timers.
package oracle.dbtools.common.timing;

public interface ExecutionTimers {
    ExecutionTimer.Builder timer(String name);
}
