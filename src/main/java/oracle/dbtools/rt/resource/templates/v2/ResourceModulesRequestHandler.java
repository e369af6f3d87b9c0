/*
 * Lists the resource modules visible to the requesting principal as a tenant collection feed. Each
 * ResourceModule from ResourceModules is turned into a FeedItem with a principal-relative id and a
 * single "title" column holding the module name. Transactions for the listing come from
 * ResourceModules, and new entries are parsed with a ResourceModuleReader checked by the
 * Validator.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides=ResourceDispatcher.class)
public class ResourceModulesRequestHandler extends TenantEntityCollectionRequestHandler {

	@Reference
	private ResourceModules modules;
	@Reference
	private Validator validator;
	
	public ResourceModulesRequestHandler() {
		super(ResourceTemplatesProfile.URI_TEMPLATES,CONTENT_TYPE);
	}
	
	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		return new ResourceModuleReader(validator);
	}

	@Override
	protected Iterator<FeedItem> items(Transaction txn, final RequestEntity request) {
		// The request parameter is final so that the anonymous classes below can read its
		// principal when each item is built.
		return Iterators.transform(modules.modules(txn, request.principal()).iterator(),
				new Transform<ResourceModule, FeedItem>() {

					@Override
					public FeedItem apply(final ResourceModule module) {
						return new FeedItem() {

							@Override
							public String id() {
								// The id is built from the request's principal together with the
								// module id, so it is expressed relative to the caller's tenant.
								return TenantIdentifiers.string(request.principal(), module.id());
							}

							@Override
							public ResultRow item() {
								// A one-column row: the column is named "title" and its value is
								// the module's name.
								return ResultRows.row(new String[]{"title"}, new String[]{module.name()}); 
							}
						};
					}
				});
	}

	@Override
	protected Transaction transaction(CompoundPrincipal principal) {
		return this.modules.newTransaction(principal);
	}
	
	/**
	 * The field is static, so it is already set when the constructor passes it to super.
	 */
	private static ContentType CONTENT_TYPE = ResourceTemplatesProfile.MEDIA_TYPE;

}
