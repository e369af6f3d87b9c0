// Where the steps taken for one request are traced.
package oracle.dbtools.common.diagnostics;

public interface DiagnosticContext {
    void log(CharSequence msg);

    void log(Throwable t);

    /** Traces nothing. */
    DiagnosticContext DISABLED = new DiagnosticContext() {
        @Override
        public void log(CharSequence msg) {
        }

        @Override
        public void log(Throwable t) {
        }
    };
}
