/*
 * A rule for static content: a path pattern ('*' stands for any run of characters, so "ui/oauth2/clients/*" covers
 * everything below that folder), whether matching resources are hidden, and the security they need.
 */
package oracle.dbtools.rt.web.content;

import java.util.regex.Pattern;

import oracle.dbtools.rt.authentication.SecurityConfig;

class ContentRule {
  ContentRule(String pattern, boolean ignore, SecurityConfig security) {
    this.pattern = pattern;
    this.ignore = ignore;
    this.security = security;
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("\\*", -1)) {
      if (regex.length() > 0) {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    this.regex = Pattern.compile(regex.toString());
  }

  boolean matches(String path) {
    return path != null && regex.matcher(path).matches();
  }

  boolean ignore() {
    return ignore;
  }

  SecurityConfig security() {
    return security;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ContentRule)) {
      return false;
    }
    ContentRule other = (ContentRule) obj;
    return pattern.equals(other.pattern) && ignore == other.ignore
        && (security == null ? other.security == null : security.equals(other.security));
  }

  @Override
  public int hashCode() {
    return pattern.hashCode() * 31 + (ignore ? 1 : 0);
  }

  @Override
  public String toString() {
    return pattern + (ignore ? " ignore" : "") + " " + security;
  }

  private final String pattern;
  private final boolean ignore;
  private final SecurityConfig security;
  private final Pattern regex;
}
