/*
 * Describes one interactive setup setting and reads its value from a Console. A setting has a
 * prompt message key, an optional configuration key, an optional default, optional legal values
 * and a password flag. prompt builds the prompt text, loops until it has a non-empty value that
 * passes the legal-value check, and records it in a ConfigurationBuilder when both a builder and a
 * key are present. Passwords go through readPassword, which asks for the password twice and
 * returns an '@'-prefixed result from Passwords.goingOut. Instances are built only through the
 * static setting factories.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.util.Arrays;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;

/**
 * Settings that are part of setup.
 */
class Setting
{
  /**
   * Prompt for value a value for this setting.
   *
   * @param console
   *          used to prompt
   * @param messageArguments
   *          arguments used to format the prompt for message
   * @return value entered by user for setting
   */
  String prompt(Console console, String... messageArguments)
  {
    // Passing a null builder means the entered value is only returned and is never added to any
    // configuration.
    return prompt(console, null, messageArguments);
  }

  /**
   * Prompt for value a value for this setting.
   *
   * @param console
   *          used to prompt
   * @param conf
   *          used to add setting to configurations, or <code>null</code> if
   *          conf setting should not be made
   * @param messageArguments
   *          arguments used to format the prompt for message
   * @return value entered by user for setting
   */
  String prompt(Console console, ConfigurationBuilder conf,
    String... messageArguments)
  {
    StringBuilder text = new StringBuilder();
    String prompt = SetupMessages.format(messageKey, (Object[])messageArguments);
    // The default is shown in brackets. For example, formatted prompt "Port" with default "1521"
    // gives the text "Port [1521]:".
    boolean hasDefault = defaultValue != null;

    text.append(prompt);

    if (hasDefault)
    {
      text.append(" [");
      text.append(defaultValue);
      text.append("]");
    }

    text.append(":");

    String value = null;

    // Each pass either keeps the value or sets it back to null. A blank answer takes the default
    // when one exists, and otherwise loops again. A value outside a non-empty legalValues list
    // prints an error and loops.
    while (NullOrEmpty.nullOrEmpty(value))
    {
      // readPassword never returns empty, because it always returns at least the "@" prefix, so a
      // password setting leaves the loop after one call.
      if (isPassword)
        value = readPassword(console, text.toString());
      else
        value = console.readLine(text.toString());

      // the end of the input leaves no value to wait for
      if (value == null)
        throw new IllegalStateException(SetupMessages.format("ERR_END_OF_INPUT"));

      // A default substituted here skips the legal-value check, so a default must itself be one of
      // the legal values.
      if (NullOrEmpty.nullOrEmpty(value) && hasDefault)
        value = defaultValue;
      else if (!NullOrEmpty.nullOrEmpty(legalValues) && !isLegalValue(value))
      {
        println(console, SetupMessages.format("ERR_INVALID_VALUE"));
        value = null;
      }
    }

    // The value is recorded only when the setting has a configuration key and the caller supplied
    // a builder.
    if (confKey != null && conf != null)
      conf.add(confKey, value);

    return value;
  }

  /**
   * Update the default value.
   *
   * @param defValue
   *          default value to update old default value with. If <code>null</code>
   *          or empty, the existing default value is left unchanged
   */
  void setDefaultValue(String defValue)
  {
    // A null or empty argument is ignored, so an earlier default survives a lookup that found
    // nothing.
    if (!NullOrEmpty.nullOrEmpty(defValue))
      this.defaultValue = defValue;
  }

  /**
   * Loops until a non-blank password and its confirmation are equal. The result is "@" followed by
   * the Passwords.goingOut form of the password.
   */
  private String readPassword(Console console, String text)
  {
    String confirmPrompt = SetupMessages.format("DB_CONFIRM_PWD");
    String doNotMatch = SetupMessages.format("DB_PWD_NOT_MATCH");
    String emptyPassword = SetupMessages.format("DB_PWD_NON_EMPTY");
    char first[] = new char[0];

    try
    {
      boolean match = false;
      boolean empty = true;

      while (!match)
      {
        first = console.readPassword(text);

        // All-whitespace input counts as empty, so the user is asked again before any confirmation
        // prompt.
        if (isEmpty(first))
        {
          println(console, emptyPassword);
          continue;
        }

        char[] second = console.readPassword(confirmPrompt);

        match = Arrays.equals(first, second);
        if (!match)
          println(console, doNotMatch);
        // The confirmation characters are overwritten with spaces once they have been compared.
        Arrays.fill(second, ' ');
      }

      return "@" + Passwords.goingOut(String.valueOf(first));
    }
    finally
    {
      // The finally block blanks the last array read, even when reading or conversion throws.
      Arrays.fill(first, ' ');
    }
  }

  /**
   * A null console makes this a no-op rather than failing.
   */
  private void println(Console console, String text)
  {
    if (console != null)
    {
      console.format(text);
      console.format("%n");
    }
  }

  /**
   * Returns true for a zero-length array, as well as for one made only of whitespace.
   */
  private boolean isEmpty(char[] text)
  {
    boolean isWhitespace = true;

    for (int i = 0; i < text.length; i++)
    {
      if (!Character.isWhitespace(text[i]))
      {
        isWhitespace = false;
        break;
      }
    }

    return isWhitespace;
  }

  /**
   * Uses exact, case-sensitive String.equals, so "1" is legal but " 1" is not.
   */
  private boolean isLegalValue(String value)
  {
    boolean valid = false;

    for (String s : legalValues)
    {
      if (value.equals(s))
      {
        valid = true;
        break;
      }
    }

    return valid;
  }

  private Setting(String messageKey, String confKey, String defaultValue,
    boolean isPassword, String... legalValues)
  {
    this.messageKey = messageKey;
    this.confKey = confKey;
    // Password settings never keep a default, so no bracketed default is shown and a blank answer
    // is never accepted.
    this.defaultValue = isPassword ? null : defaultValue; // Null default value for passwords
    this.legalValues = legalValues;
    this.isPassword = isPassword;
  }

  /**
   * Compares messageKey, confKey, defaultValue and legalValues; isPassword is not part of
   * equality.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Setting other = (Setting)obj;
    if (confKey == null)
    {
      if (other.confKey != null)
        return false;
    }
    else if (!confKey.equals(other.confKey))
      return false;
    if (defaultValue == null)
    {
      if (other.defaultValue != null)
        return false;
    }
    else if (!defaultValue.equals(other.defaultValue))
      return false;
    if (!Arrays.equals(legalValues, other.legalValues))
      return false;
    if (messageKey == null)
    {
      if (other.messageKey != null)
        return false;
    }
    else if (!messageKey.equals(other.messageKey))
      return false;
    return true;
  }

  /**
   * Hashes the same four fields that equals compares, so equal settings hash equally.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result
      + ((confKey == null) ? 0 : confKey.hashCode());
    result = prime * result
      + ((defaultValue == null) ? 0 : defaultValue.hashCode());
    result = prime * result + Arrays.hashCode(legalValues);
    result = prime * result
      + ((messageKey == null) ? 0 : messageKey.hashCode());
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("Setting [messageKey=");
    builder.append(messageKey);
    builder.append(", confKey=");
    builder.append(confKey);
    builder.append(", defaultValue=");
    builder.append(defaultValue);
    builder.append(", legalValues=");
    builder.append(Arrays.toString(legalValues));
    builder.append("]");
    return builder.toString();
  }

  /**
   * Message key to be used to look up the prompt for this setting.
   */
  private final String messageKey;

  /**
   * Key to which value should be added in configuration. null if value is not
   * added to a configuration.
   */
  private final String confKey;

  /**
   * Default value for the setting.
   */
  private String defaultValue;

  /**
   * Legal values for this setting. Empty array if no restriction on values.
   */
  private final String legalValues[];

  /**
   * Is this setting used for password. Special processing for passwords.
   */
  private final boolean isPassword;

  /**
   * Shorthand for a non-password setting; the empty varargs give it no legal-value restriction.
   */
  static Setting setting(String messageKey, String confKey, String defaultValue)
  {
    return setting(messageKey, confKey, defaultValue, false);
  }

  static Setting setting(String messageKey, String confKey,
    String defaultValue, boolean isPassword, String... legalValues)
  {
    return new Setting(messageKey, confKey, defaultValue, isPassword,
      legalValues);
  }
}
