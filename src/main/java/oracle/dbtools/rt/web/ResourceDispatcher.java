package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Collections;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;

public interface ResourceDispatcher {
  public static final Score NO_MATCH = new Score(-1, SecurityConfigs.NONE, null,
      Iterables.empty(), false);

  /**
   * Determines if this resource can be dispatched for a given path, and 'scores' the resource
   * based on the path.
   *
   * @param requestEntity request
   * @return a score (if the dispatcher can handle, or {@link ResourceDispatcher#NO_MATCH NO_MATCH}
   * otherwise.
   */
  Score canDispatch(RequestEntity requestEntity);

  /**
   * Find the resource that accept the request.
   *
   * @param scored handle to the resource that was found to handle the request.
   * @param requestEntity request
   * @return a new instance of a resource for that request
   * @throws IOException if an error occurs accessing the requestEntity
   */
  HttpResource dispatch(Score scored, RequestEntity requestEntity) throws IOException;

  public static class Score {
    /**
     * Determine if the score represents a match or non match.
     * @param score score to test or null
     * @return true, if its a match
     */
    public static boolean isMatch(Score score) {
      return score != null && score != NO_MATCH && score.score != -1;
    }

    private final Object handle;
    private final int score;
    private final SecurityConfig scope;
    private final Iterable<String> originsAllowed;
    private final boolean corsEnabled;

    public Score(int score, SecurityConfig scope, Object handle, Iterable<String> originsAllowed,
        boolean corsEnabled) {
      this.score = score;
      this.scope = scope;
      this.handle = handle;
      this.originsAllowed = originsAllowed;
      this.corsEnabled = corsEnabled;
    }

    public Score(int score, SecurityConfig scope, Object handle, String... allowedOrigins) {
      this(score, scope, handle, Iterables.iterable(allowedOrigins), true);
    }

    /**
     *
     * @param score score
     * @param scope realm
     * @param handle handle that identifies the resource
     * @param corsEnabled cross origin resource sharing enabled
     */
    public Score(int score, SecurityConfig scope, Object handle, boolean corsEnabled) {
      this(score, scope, handle, Collections.<String> emptyList(), corsEnabled);
    }

    public Object handle() {
      return handle;
    }

    public boolean isCorsEnabled() {
      boolean isPublic = RequestDispatchers.isPublicResource(this);
      boolean hasOrigins = !NullOrEmpty.nullOrEmpty(originsAllowed());
      return (corsEnabled) && (isPublic || hasOrigins);
    }

    public int score() {
      return score;
    }

    public SecurityConfig securityRealm() {
      return scope;
    }

    /**
     * Allowed Origins (e.g. http://foo.com or *)
     * <p>
     * If this value is empty, then the value of '*' should be used
     *
     * @return origins allowed
     */
    public Iterable<String> originsAllowed() {
      return originsAllowed;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Score [handle=");
      builder.append(handle);
      builder.append(", score=");
      builder.append(score);
      builder.append(", scope=");
      builder.append(scope);
      builder.append(", originsAllowed=");
      builder.append(originsAllowed);
      builder.append(", corsEnabled=");
      builder.append(corsEnabled);
      builder.append("]");
      return builder.toString();
    }
  }
}
