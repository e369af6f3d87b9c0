/*
 * Describes how a request handler is matched and secured. It holds the accepted HTTP methods, a
 * URI template, a security config, a CSRF flag, the allowed origins, a CORS flag and frame
 * options. Instances come from the nested Builder, reached through the static builder factories.
 * The Builder collects methods and origins, fills in defaults and copies its lists when build is
 * called. matches(method, path) tests the path against the template, then compares the method to
 * each supported one ignoring case. equals and hashCode cover all seven fields.
 */
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

/**
 * Provides information about a {@link RequestHandler}.
 */
public class RequestHandlerMetaData {
	
	private final boolean corsEnabled;
	private final FrameOptions frameOptions;
	private final Iterable<CharSequence> methods;
	private final Iterable<String> originsAllowed;
	private final SecurityConfig securityConfig;
	private final URITemplate uriTemplate;
	private final boolean validateCSRFToken;
	
	/**
	 * Stores the given references as they are; build passes in fresh copies of its lists so later
	 * Builder calls cannot reach this instance's fields.
	 */
	private RequestHandlerMetaData(Iterable<CharSequence> methods, URITemplate uriTemplate, SecurityConfig securityConfig, boolean validateCSRFToken, Iterable<String> originsAllowed, boolean corsEnabled, FrameOptions frameOptions) {
		this.methods = methods;
		this.uriTemplate = uriTemplate;
		this.securityConfig = securityConfig;
		this.validateCSRFToken = validateCSRFToken;
		this.originsAllowed = originsAllowed;
		this.corsEnabled = corsEnabled;
		this.frameOptions = frameOptions;
	}

	public boolean corsEnabled() {
		return corsEnabled;
	}

	public FrameOptions frameOptions() {
		return frameOptions;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RequestHandlerMetaData other = (RequestHandlerMetaData) obj;
		if (corsEnabled != other.corsEnabled) {
			return false;
		}
		if (frameOptions != other.frameOptions) {
			return false;
		}
		// Lists from build compare element by element and in order, using each CharSequence's own
		// equals, so this is stricter than the case-insensitive method matching.
		if (methods == null) {
			if (other.methods != null) {
				return false;
			}
		}
		else if (!methods.equals(other.methods)) {
			return false;
		}
		if (originsAllowed == null) {
			if (other.originsAllowed != null) {
				return false;
			}
		}
		else if (!originsAllowed.equals(other.originsAllowed)) {
			return false;
		}
		if (securityConfig == null) {
			if (other.securityConfig != null) {
				return false;
			}
		}
		else if (!securityConfig.equals(other.securityConfig)) {
			return false;
		}
		if (uriTemplate == null) {
			if (other.uriTemplate != null) {
				return false;
			}
		}
		else if (!uriTemplate.equals(other.uriTemplate)) {
			return false;
		}
		if (validateCSRFToken != other.validateCSRFToken) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same values as Boolean.hashCode for true and false, keeping hashCode consistent
		// with every field compared in equals.
		result = prime * result + (corsEnabled ? 1231 : 1237);
		result = prime * result + ((frameOptions == null) ? 0 : frameOptions.hashCode());
		result = prime * result + ((methods == null) ? 0 : methods.hashCode());
		result = prime * result + ((originsAllowed == null) ? 0 : originsAllowed.hashCode());
		result = prime * result + ((securityConfig == null) ? 0 : securityConfig.hashCode());
		result = prime * result + ((uriTemplate == null) ? 0 : uriTemplate.hashCode());
		result = prime * result + (validateCSRFToken ? 1231 : 1237);
		return result;
	}

	/**
	 * The && short-circuits, so the method list is scanned only when the path fits the template;
	 * for methods [GET, POST], "post" on a matching path returns true.
	 */
	public boolean matches(CharSequence method, String path) {
		return uriTemplate.matches(path) && matches(method);
	}

	public Iterable<CharSequence> methods() {
		return methods;
	}

	public Iterable<String> originsAllowed() {
		return originsAllowed;
	}

	public SecurityConfig securityConfig() {
		return securityConfig;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RequestHandlerMetaData [corsEnabled=");
		builder.append(corsEnabled);
		builder.append(", frameOptions=");
		builder.append(frameOptions);
		builder.append(", methods=");
		builder.append(methods);
		builder.append(", originsAllowed=");
		builder.append(originsAllowed);
		builder.append(", securityConfig=");
		builder.append(securityConfig);
		builder.append(", uriTemplate=");
		builder.append(uriTemplate);
		builder.append(", validateCSRFToken=");
		builder.append(validateCSRFToken);
		builder.append("]");
		return builder.toString();
	}

	public URITemplate uriTemplate() {
		return uriTemplate;
	}

	public boolean validateCSRFToken() {
		return validateCSRFToken;
	}

	/**
	 * Linear scan that stops at the first hit and yields false for an empty list, though lists
	 * from build always hold at least GET.
	 */
	private boolean matches(CharSequence method) {
		boolean matches = false;
		for (CharSequence supported: methods) {
			matches = matches(supported, method);
			if (matches) {
				break;
			}
		}
		return matches;
	}

	private boolean matches(CharSequence supported, CharSequence method) {
		// Converting both sides to String compares content regardless of the CharSequence type, so
		// "get" matches "GET".
		return supported.toString().equalsIgnoreCase(method.toString());
	}

	/**
	 * Parses the template text through URITemplates before handing it to the Builder.
	 */
	public static Builder builder(String uriTemplate, CharSequence... methods) {
		return new Builder(URITemplates.uriTemplate(uriTemplate), methods);
	}

	public static Builder builder(URITemplate uriTemplate, CharSequence... methods) {
		return new Builder(uriTemplate, methods);
	}

	public static class Builder {

		/**
		 * Defaults: CORS on, frames denied, no security config, CSRF validation off.
		 */
		private boolean corsEnabled = true;
		private FrameOptions frameOptions = FrameOptions.DENY;
		
		private final List<CharSequence> methods = new ArrayList<>();
		private final List<String> originsAllowed = new ArrayList<>();
		private SecurityConfig securityConfig = SecurityConfigs.NONE;
		private final URITemplate uriTemplate;
		private boolean validateCSRFToken = false;

		/**
		 * Routes the initial methods through method() so they accumulate with any later method()
		 * calls; duplicates are kept.
		 */
		private Builder(URITemplate uriTemplate, CharSequence... methods) {
			this.uriTemplate = uriTemplate;
			method(methods);
		}

		public RequestHandlerMetaData build() {
			// Falls back to GET when no method was given; this writes into the builder's own list,
			// so a later build also sees GET.
			if (methods.isEmpty()) {
				methods.add(HttpMethod.GET);
			}
			// Methods are copied and wrapped unmodifiable, while origins are only copied, so
			// further builder calls leave this instance unchanged.
			return new RequestHandlerMetaData(Collections.<CharSequence>unmodifiableList(new ArrayList<>(methods)), uriTemplate, securityConfig, validateCSRFToken, new ArrayList<>(originsAllowed), corsEnabled, frameOptions);
		}

		public Builder corsEnabled(boolean corsEnabled) {
			this.corsEnabled = corsEnabled;
			return this;
		}

		public Builder frameOptions(FrameOptions frameOptions) {
			this.frameOptions = frameOptions;
			return this;
		}

		/**
		 * Appends to the existing methods rather than replacing them.
		 */
		public Builder method(CharSequence... methods) {
			Iterables.add(this.methods, Iterables.iterable(methods));
			return this;
		}

		/**
		 * Appends origins; with no calls the built instance gets an empty origins list.
		 */
		public Builder originsAllowed(String... originsAllowed) {
			Iterables.add(this.originsAllowed, Iterables.iterable(originsAllowed));
			return this;
		}

		public Builder securityConfig(SecurityConfig securityConfig) {
			this.securityConfig = securityConfig;
			return this;
		}

		public Builder validateCSRFToken(boolean validateCSRFToken) {
			this.validateCSRFToken = validateCSRFToken;
			return this;
		}

	}

}
