// The execution timers service: timers count their measurements and total time, and log each one at FINEST.
package oracle.dbtools.common.timing;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.service.model.Service;

@Service(provides = ExecutionTimers.class)
public class ExecutionTimersProvider implements ExecutionTimers {

    @Override
    public ExecutionTimer.Builder timer(final String name) {
        // Each call on the returned builder makes a new Timer, so every built timer keeps its own
        // count and total, even when several share one name.
        return () -> new Timer(name);
    }

    private static final class Timer implements ExecutionTimer {
        Timer(String name) {
            this.name = name;
        }

        @Override
        public ExecutionTiming start() {
            final long started = System.nanoTime();
            return () -> {
                long elapsed = System.nanoTime() - started;
                // The counters are atomic, so stops from several threads each add once. For
                // example, stops after 2ms and then 1ms give n = 2 and sum = 3,000,000ns, which
                // logs an average of 1.5ms.
                long n = count.incrementAndGet();
                long sum = total.addAndGet(elapsed);
                // The counters are updated whatever the log level; this check only skips building
                // the message.
                if (LOG.isLoggable(Level.FINEST)) {
                    // The average divides whole nanoseconds (sum / n) before converting to
                    // milliseconds, so any remainder below a nanosecond is dropped.
                    LOG.finest(name + ": " + elapsed / 1000000.0 + "ms (" + n + " timed, average "
                            + sum / n / 1000000.0 + "ms)");
                }
            };
        }

        @Override
        public String toString() {
            return name + ": " + count.get() + " timed, " + total.get() / 1000000.0 + "ms in total";
        }

        private final String name;
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong total = new AtomicLong();
    }

    private static final Logger LOG = Logger.getLogger(ExecutionTimersProvider.class.getName());
}
