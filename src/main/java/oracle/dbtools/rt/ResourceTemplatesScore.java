/*
 * Adapts a resource dispatcher score to the dispatch framework's score and CORS constraint
 * interfaces, delegating each query to the wrapped score.
 */
package oracle.dbtools.rt;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConsraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rt.web.ResourceDispatcher;

class ResourceTemplatesScore  implements DispatchScore, CrossOriginSharingConsraints {

	/**
	 * Package-visible so the servlet can read the original score back from the request attribute.
	 */
	final ResourceDispatcher.Score score;
	
	public ResourceTemplatesScore(ResourceDispatcher.Score score) {
		super();
		this.score = score;
	}

	public Iterable<String> allowedOrigins() {
		return score.originsAllowed();
	}


	public CrossOriginSharingPolicy policy() {
		// A CORS-enabled score maps to ALLOW; every other score maps to DENY.
		return score.isCorsEnabled() ? CrossOriginSharingPolicy.ALLOW :  CrossOriginSharingPolicy.DENY;
	}

	public int score() {
		return score.score();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceTemplatesScore [score=");
		builder.append(score);
		builder.append("]");
		return builder.toString();
	}
	
}
