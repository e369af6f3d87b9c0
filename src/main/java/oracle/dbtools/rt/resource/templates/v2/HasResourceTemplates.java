/*
 * Finds the resource template that serves a request path.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.util.CompoundPrincipal;

public interface HasResourceTemplates {

	/**
	 * @param principal the principal of the request, holding its tenant
	 * @param path the request path, relative to the tenant's base
	 * @return the matching template, or null if none matches
	 */
	ResourceTemplateMatch resourceTemplate(CompoundPrincipal principal, String path);
}
