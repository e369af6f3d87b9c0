/*
 * A resource module: a named group of resource templates published under a URI prefix, with the
 * schema its handlers run in, a default page size and the origins allowed to call it. It holds
 * its templates and, for each template, its handlers.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.validation.NotNull;

public class ResourceModule extends TenantEntityBase implements TenantEntity {

	public void add(ResourceTemplate template, List<ResourceHandler> handlers) {
		templates.add(template);
		this.handlers.put(template, new ArrayList<ResourceHandler>(handlers));
	}

	/**
	 * @param template one of this module's templates
	 * @return the template's handlers
	 */
	public List<ResourceHandler> handlers(ResourceTemplate template) {
		List<ResourceHandler> list = handlers.get(template);
		if (list == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(list);
	}

	public int itemsPerPage() {
		return itemsPerPage;
	}

	public void itemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public String name() {
		return name;
	}

	public void name(String name) {
		this.name = name;
	}

	/**
	 * @return the origins allowed to make cross origin requests, empty when any may
	 */
	public Iterable<String> originsAllowed() {
		return Collections.unmodifiableList(originsAllowed);
	}

	public void originsAllowed(Iterable<String> origins) {
		originsAllowed.clear();
		if (origins != null) {
			for (String origin : origins) {
				originsAllowed.add(origin);
			}
		}
	}

	/**
	 * @return the schema the handlers run in, null for the tenant's own
	 */
	public String parsingSchema() {
		return parsingSchema;
	}

	public void parsingSchema(String parsingSchema) {
		this.parsingSchema = parsingSchema;
	}

	public boolean published() {
		return published;
	}

	public void published(boolean published) {
		this.published = published;
	}

	/**
	 * @return the id of the privilege that protects the module, null when none does
	 */
	public Number privilegeId() {
		return privilegeId;
	}

	public void privilegeId(Number privilegeId) {
		this.privilegeId = privilegeId;
	}

	public List<ResourceTemplate> templates() {
		return Collections.unmodifiableList(templates);
	}

	public String uriPrefix() {
		return uriPrefix;
	}

	public void uriPrefix(String uriPrefix) {
		this.uriPrefix = uriPrefix;
	}

	@Override
	public String toString() {
		return "ResourceModule [id=" + id() + ", name=" + name + ", uriPrefix=" + uriPrefix + ", parsingSchema="
				+ parsingSchema + ", itemsPerPage=" + itemsPerPage + ", originsAllowed=" + originsAllowed
				+ ", published=" + published + ", templates=" + templates + "]";
	}

	private final Map<ResourceTemplate, List<ResourceHandler>> handlers = new IdentityHashMap<ResourceTemplate, List<ResourceHandler>>();
	private int itemsPerPage;
	@NotNull
	private String name;
	private final List<String> originsAllowed = new ArrayList<String>();
	private String parsingSchema;
	private Number privilegeId;
	private boolean published = true;
	private final List<ResourceTemplate> templates = new ArrayList<ResourceTemplate>();
	@NotNull
	private String uriPrefix;
}
