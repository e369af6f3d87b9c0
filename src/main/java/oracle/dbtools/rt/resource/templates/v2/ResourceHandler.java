/*
 * The handler of one HTTP method on a resource template: the source type (the key of the
 * ResourceGenerator that runs it), the source itself, its page size, security constraint, the
 * content types it accepts and its declared parameters.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.validation.Pattern;
import oracle.dbtools.rt.web.SecurityConstraint;

public class ResourceHandler {

	private ResourceHandler(ResourceHandlerBuilder b) {
		this.method = b.method;
		this.contentType = b.contentType;
		this.content = b.content;
		this.itemsPerPage = b.itemsPerPage;
		this.securityConstraint = b.securityConstraint == null ? SecurityConstraint.NONE : b.securityConstraint;
		this.acceptableTypes = b.acceptableTypes.toArray(new String[b.acceptableTypes.size()]);
		this.parameters = b.parameters.toArray(new ResourceParameter[b.parameters.size()]);
	}

	public static ResourceHandlerBuilder builder() {
		return new ResourceHandlerBuilder();
	}

	/**
	 * @return the media types a request body may have, none meaning any
	 */
	public String[] acceptableTypes() {
		return acceptableTypes.clone();
	}

	/**
	 * @return the handler's source (SQL query, block...)
	 */
	public String content() {
		return content;
	}

	/**
	 * @return the source type: the key of the generator that runs the source, null for the default
	 */
	public String contentType() {
		return contentType;
	}

	/**
	 * @return the parameters whose values are bound into the source
	 */
	public Iterable<ResourceParameter> inbound() {
		List<ResourceParameter> inbound = new ArrayList<ResourceParameter>();
		for (ResourceParameter parameter : parameters) {
			if (parameter.access() == ParameterAccess.IN) {
				inbound.add(parameter);
			}
		}
		return inbound;
	}

	/**
	 * @return the page size, 0 when the module's applies
	 */
	public int itemsPerPage() {
		return itemsPerPage;
	}

	public String method() {
		return method;
	}

	public ResourceParameter[] parameters() {
		return parameters.clone();
	}

	public SecurityConstraint securityConstraint() {
		return securityConstraint;
	}

	@Override
	public String toString() {
		return "ResourceHandler [method=" + method + ", contentType=" + contentType + ", itemsPerPage=" + itemsPerPage
				+ ", securityConstraint=" + securityConstraint + ", acceptableTypes=" + Arrays.toString(acceptableTypes)
				+ ", parameters=" + Arrays.toString(parameters) + "]";
	}

	public static class ResourceHandlerBuilder {

		private ResourceHandlerBuilder() {
		}

		public ResourceHandlerBuilder acceptableType(String type) {
			acceptableTypes.add(type);
			return this;
		}

		public ResourceHandler build() {
			return new ResourceHandler(this);
		}

		public ResourceHandlerBuilder content(String content) {
			this.content = content;
			return this;
		}

		public ResourceHandlerBuilder contentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public ResourceHandlerBuilder itemsPerPage(int itemsPerPage) {
			this.itemsPerPage = itemsPerPage;
			return this;
		}

		public ResourceHandlerBuilder method(String method) {
			this.method = method;
			return this;
		}

		public ResourceHandlerBuilder parameter(ResourceParameter parameter) {
			parameters.add(parameter);
			return this;
		}

		public ResourceHandlerBuilder securityConstraint(SecurityConstraint securityConstraint) {
			this.securityConstraint = securityConstraint;
			return this;
		}

		private final List<String> acceptableTypes = new ArrayList<String>();
		private String content;
		private String contentType;
		private int itemsPerPage;
		private String method;
		private final List<ResourceParameter> parameters = new ArrayList<ResourceParameter>();
		private SecurityConstraint securityConstraint;
	}

	private final String[] acceptableTypes;
	@NotNull
	private final String content;
	private final String contentType;
	private final int itemsPerPage;
	@NotNull
	@Pattern(regexp = "GET|POST|PUT|DELETE")
	private final String method;
	private final ResourceParameter[] parameters;
	private final SecurityConstraint securityConstraint;
}
