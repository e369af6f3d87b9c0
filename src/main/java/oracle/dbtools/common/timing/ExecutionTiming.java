// One running measurement of a timer; stop() records it.
package oracle.dbtools.common.timing;

public interface ExecutionTiming {
    void stop();
}
