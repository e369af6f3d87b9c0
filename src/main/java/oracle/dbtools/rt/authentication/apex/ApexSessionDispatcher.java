/*
 * Rewrites read requests whose query string carries an _apex_session parameter. The parameter is
 * removed from the path, and its value is passed on to the retargeted request as the APEX session
 * header. target decides whether a request qualifies and captures the value, and
 * modifyRequestHeaders then turns that captured value into the header.
 */
package oracle.dbtools.rt.authentication.apex;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.CustomHttpHeader;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides=ResourceDispatcher.class)
public class ApexSessionDispatcher extends ReTargetingDispatcher<ApexSessionDispatcher.ApexSessionTarget> {

	public static final String APEX_SESSION = "_apex_session";

	@Override
	protected EntityHeaders modifyRequestHeaders(ApexSessionTarget target,
			RequestEntity request) {
		return Entities.headers(CustomHttpHeader.APEX_SESSION ,target.apexSession());
	}

	@Override
	protected ApexSessionTarget target(RequestEntity request) {
		// Only read requests are retargeted. For other requests, or when the parameter is absent,
		// null is returned.
		if (Requests.isRead(request)) {
			QueryString queryString = QueryString.parse(request.path());
			String apexSession = queryString.get(APEX_SESSION);
			if (apexSession != null) {
				// With a value such as "100,200", the new target is the parsed query string with
				// _apex_session removed, and "100,200" is kept unchanged as the session value.
				String originalPath = queryString.remove(APEX_SESSION).toString();
				return new ApexSessionTarget(originalPath, apexSession);
			}
		}
		return null;
	}

	public static class ApexSessionTarget extends ReTargetingDispatcher.Target {

		private final String apexSession;

		public ApexSessionTarget(String target, String apexSession) {
			super(target);
			this.apexSession = apexSession;
		}

		/**
		 * Equality and hash code consider only the session value, not the target path passed to
		 * the superclass.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ApexSessionTarget other = (ApexSessionTarget) obj;
			if (apexSession == null) {
				if (other.apexSession != null)
					return false;
			} else if (!apexSession.equals(other.apexSession))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((apexSession == null) ? 0 : apexSession.hashCode());
			return result;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ApexSessionTarget [apexSession=");
			builder.append(apexSession);
			builder.append("]");
			return builder.toString();
		}

		String apexSession() {
			return apexSession;
		}
	}

}
