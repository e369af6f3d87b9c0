package oracle.dbtools.common.install;

/**
 * Compares dotted version numbers such as {@code 2.0.10.289.08.09}.
 */
public final class VersionFormat {
  private VersionFormat() {}

  /**
   * @return true when {@code version} is earlier than {@code other}; false when either is missing
   */
  public static boolean isEarlierVersion(String version, String other) {
    if (version == null || other == null) {
      return false;
    }
    String[] versionParts = version.trim().split("\\.");
    String[] otherParts = other.trim().split("\\.");
    for (int i = 0; i < Math.max(versionParts.length, otherParts.length); i++) {
      long versionPart = i < versionParts.length ? number(versionParts[i]) : 0;
      long otherPart = i < otherParts.length ? number(otherParts[i]) : 0;
      if (versionPart != otherPart) {
        return versionPart < otherPart;
      }
    }
    return false;
  }

  private static long number(String part) {
    String digits = part.replaceAll("[^0-9]", "");
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }
}
