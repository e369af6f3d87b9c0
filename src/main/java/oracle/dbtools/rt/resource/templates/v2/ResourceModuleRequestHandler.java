/*
 * Serves one resource module as a tenant-scoped item. It looks the module up by tenant identifier
 * through ResourceModules, returns its content with the templates media type, and parses submitted
 * module graphs with a ResourceModuleReader backed by the injected Validator. Deletes run inside a
 * transaction opened from ResourceModulesProvider. The overridden methods are hooks of
 * TenantEntityItemRequestHandler, and they rely on the referenced services being injected before
 * any of them runs.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides=ResourceDispatcher.class)
public class ResourceModuleRequestHandler extends TenantEntityItemRequestHandler<ResourceModule> {
	
	@Reference
	private ResourceModules modules;
	@Reference
	private ResourceModulesProvider provider;
	@Reference
	private Validator validator;
	
	
	public ResourceModuleRequestHandler() {
		super(ResourceTemplatesProfile.URI_TEMPLATES, TenantEntityAccess.TENANT, ResourceTemplatesProfile.MEDIA_TYPE);
	}
	
	@Override
	protected void delete(CompoundPrincipal principal, ResourceModule existing) {
		// The transaction is declared outside the try so that the finally block can reach it,
		// which means it is closed whether the delete succeeds or throws.
		Transaction txn = null;
		try {
			txn = this.provider.newTransaction(principal);
			this.modules.delete(txn, principal, existing.id());
		} finally {
			Closeables.close(txn);
		}
	}

	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		return new ResourceModuleReader(validator);
	}

	@Override
	protected ResourceModule existing(CompoundPrincipal principal, TenantIdentifier id) {
		// The lookup passes null for the transaction, so it does not run inside the transaction
		// that delete opens.
		return modules.entity(null, principal, id);
	}
	
	@Override
	protected Entity process(CompoundPrincipal principal, ResourceModule existing) {
		// The response body is the module's content, and its Content-Type header is set to the
		// templates media type.
		return Entities.entity(modules.content(principal, existing), Entities.headers(HttpHeader.CONTENT_TYPE, ResourceTemplatesProfile.MEDIA_TYPE));
	}

	@Override
	protected void put(CompoundPrincipal principal, ResourceModule existing, ContentType contentType,
			InputStream content) {
		// Hands the update unchanged to the superclass.
		super.put(principal, existing, contentType, content);
	}

}
