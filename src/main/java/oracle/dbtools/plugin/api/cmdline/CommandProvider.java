package oracle.dbtools.plugin.api.cmdline;

import java.util.Map;

/**
 * A command of the command line: the launcher builds the values of its options and arguments
 * (see {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}) and calls {@link #execute(Map)}.
 */
public interface CommandProvider {
  void execute(Map<String, Object> values) throws Exception;
}
