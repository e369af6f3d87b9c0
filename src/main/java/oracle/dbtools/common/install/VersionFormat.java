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
    String[] a = version.trim().split("\\.");
    String[] b = other.trim().split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = i < a.length ? number(a[i]) : 0;
      long y = i < b.length ? number(b[i]) : 0;
      if (x != y) {
        return x < y;
      }
    }
    return false;
  }

  private static long number(String part) {
    String digits = part.replaceAll("[^0-9]", "");
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }
}
