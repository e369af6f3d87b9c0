// Configurations that can be replaced by a new set, which is then stored.
package oracle.dbtools.common.config;

public interface MutableConfigurations extends Configurations {
    /** Stores the given configurations in place of the current ones. */
    void update(Configurations configurations);
}
