/*
 * A resource template that matches a request path: the template, its module and handlers, the
 * part of the path that is the module's URI prefix, and the security the template asks for.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.List;

import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.SecurityConstraint;

public class ResourceTemplateMatch {

	private ResourceTemplateMatch(ResourceModule module, ResourceTemplate template, String modulePrefix) {
		this.module = module;
		this.template = template;
		this.modulePrefix = modulePrefix;
	}

	/**
	 * @param module a module
	 * @param modulePrefix the part of the path that is the module's URI prefix
	 * @param path the rest of the path, with any query string
	 * @return the module's template of the highest priority that matches the path, or null
	 */
	static ResourceTemplateMatch match(ResourceModule module, String modulePrefix, String path) {
		String withoutQuery = path;
		int query = path.indexOf('?');
		if (query != -1) {
			withoutQuery = path.substring(0, query);
		}
		ResourceTemplate best = null;
		for (ResourceTemplate template : module.templates()) {
			if (template.uriTemplate().matches(path) || template.uriTemplate().matches(withoutQuery)) {
				if (best == null || template.uriTemplate().priority() > best.uriTemplate().priority()) {
					best = template;
				}
			}
		}
		return best == null ? null : new ResourceTemplateMatch(module, best, modulePrefix);
	}

	/**
	 * Cross origin requests are enabled for resource templates; the module's allowed origins
	 * restrict them.
	 */
	public boolean corsEnabled() {
		return true;
	}

	/**
	 * @param method an HTTP method
	 * @return the template's handler for the method (a HEAD request is served by the GET handler
	 *         when there is no HEAD handler), or null
	 */
	public ResourceHandler handler(String method) {
		ResourceHandler get = null;
		for (ResourceHandler handler : handlers()) {
			if (handler.method() != null && handler.method().equalsIgnoreCase(method)) {
				return handler;
			}
			if (HttpMethod.GET.equals(handler.method())) {
				get = handler;
			}
		}
		return HttpMethod.HEAD.equals(method) ? get : null;
	}

	public List<ResourceHandler> handlers() {
		return module.handlers(template);
	}

	public ResourceModule module() {
		return module;
	}

	/**
	 * @return the part of the request path that is the module's URI prefix
	 */
	public String modulePrefix() {
		return modulePrefix;
	}

	/**
	 * @return public access when the module has no privilege and no handler of the template needs
	 *         an authenticated user, else authentication in the resource templates realm
	 */
	public SecurityConfig securityConfig() {
		if (module.privilegeId() != null) {
			return new SecurityConfig(SecurityConstraint.AUTHENTICATED, AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE);
		}
		for (ResourceHandler handler : handlers()) {
			SecurityConstraint constraint = handler.securityConstraint();
			if (constraint == SecurityConstraint.AUTHENTICATED || constraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
				return new SecurityConfig(constraint, AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE);
			}
		}
		return SecurityConfigs.NONE;
	}

	public ResourceTemplate template() {
		return template;
	}

	@Override
	public String toString() {
		return "ResourceTemplateMatch [module=" + module.name() + ", modulePrefix=" + modulePrefix + ", template=" + template + "]";
	}

	private final ResourceModule module;
	private final String modulePrefix;
	private final ResourceTemplate template;
}
