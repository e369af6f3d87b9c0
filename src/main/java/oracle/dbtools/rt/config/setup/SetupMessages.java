package oracle.dbtools.rt.config.setup;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the command line's setup commands, from the {@code SetupMessages} bundle.
 */
class SetupMessages {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(SetupMessages.class.getName());

  private SetupMessages() {}

  static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  static String format(String key, Object... arguments) {
    return MessageFormat.format(getString(key), arguments);
  }
}
