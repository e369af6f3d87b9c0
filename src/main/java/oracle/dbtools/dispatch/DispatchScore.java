// How well a dispatchable servlet can handle a request: the highest score wins, a negative one means it cannot.
package oracle.dbtools.dispatch;

public interface DispatchScore {

    DispatchScore CANNOT_DISPATCH = new DispatchScore() {
        @Override
        public int score() {
            return -1;
        }

        @Override
        public String toString() {
            return "CANNOT_DISPATCH";
        }
    };

    int score();
}
