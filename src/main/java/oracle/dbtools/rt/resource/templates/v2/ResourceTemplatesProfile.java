/*
 * Holds the namespace, element and attribute names, media type, paths and serialization options of
 * the resource template XML format, and registers itself as an eagerly started service. On
 * activation it configures the injected XML-to-JSON converter with the paths whose elements may
 * repeat and with the modules link path to rewrite. The X3P paths are built by nesting. Template
 * sits under module, handler under template, and content or parameter under handler. Etag and its
 * content hang off template. Two further paths start at template rather than module.
 */
package oracle.dbtools.rt.resource.templates.v2;

import javax.xml.namespace.QName;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PWriterOptions;
import oracle.dbtools.rt.json.xml.XMLToJSON;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;

/**
 * Constant values defining <code>application/vnd.oracle.apex+xml</code> element and 
 * attribute names and namespaces.
 */
@Service(immediate = true)
public class ResourceTemplatesProfile {
	
	/**
	 * Injected before activation; activate dereferences it directly, so it must be present when
	 * the service starts.
	 */
	@Reference
	private XMLToJSON xmlToJson;

	/**
	 * Relies on the static path constants, which class loading initializes before any instance
	 * exists.
	 */
	protected void activate( ServiceProperties props ) {
		xmlToJson.multipleElements(MULTIPLE_ELEMENTS);
		xmlToJson.rewritePath(MODULES_LINK_PATH);
	}
		
	/**
	 * Every QName constant below uses this namespace; the String constants are bare local names
	 * with no namespace.
	 */
	public static final String _NS = "http://xmlns.oracle.com/apex/resource-template";
	
	public static final String ACCEPT = "accept";
	public static final String ACCESS = "access";
	public static final String ALIASING = "aliasing";
	
	public static final QName CONTENT = new QName( _NS, "content" );
	/**
	 * Holds the same value as PRIMITIVE_TYPE, so the two constants cannot be told apart by value.
	 */
	public static final String CONTENT_TYPE = "type";
	
	public static final QName ETAG = new QName( _NS, "etag" );
	
	public static final QName HANDLER = new QName( _NS, "handler" );
	public static final String HEADER = "header";
	public static final String HREF = "href";
	
	public static final String INLINE = "inline";
	
	public static final QName KEY_FIELDS = new QName( _NS, "key-fields" );
	
	public static final QName LINK = new QName( _NS, "link" );
	
	public static final ContentType MEDIA_TYPE = ContentType.contentType("application/vnd.oracle.apex+xml");
	public static final String METHOD = "method";
	public static final QName MODULE = new QName( _NS, "module" );
	public static final QName MODULES = new QName( _NS, "modules" );
	public static final X3PPath MODULES_PATH = X3PPath.path(MODULES);
	/**
	 * Resolves to modules/link, the path that the converter rewrites in activate.
	 */
	public static final X3PPath MODULES_LINK_PATH = X3PPath.path(MODULES_PATH,LINK);
	
	public static final String NAME = "name";
	
	public static final QName ORDER_BY = new QName( _NS, "order-by" );
	public static final String ORIGINS = "origins-allowed";
	public static final String PAGE_SIZE = "page-size";
	public static final QName PARAMETER = new QName( _NS, "parameter" );
	public static final String PARSING_SCHEMA = "parsing-schema";
	public static final String PATTERN = "pattern";
	
	public static final String PRIMITIVE_TYPE = "type";
	public static final String PRIORITY = "priority";
	public static final String PUBLISHED = "published";
	
	public static final String REL = "rel";
	public static final String SECURITY_CONSTRAINT = "security-constraint";
	
	public static final String SHOW_KEYS = "show-keys";
	public static final String SOURCE = "source";
	public static final QName SUMMARY_FIELDS = new QName( _NS, "summary-fields" );
	
	public static final QName TABLE = new QName( _NS, "table" );
	public static final QName TEMPLATE = new QName( _NS, "template" );
	
	public static final X3PPath MODULE_PATH = X3PPath.path(MODULE);
	public static final X3PPath TEMPLATE_PATH = X3PPath.path(MODULE_PATH,TEMPLATE);
	public static final X3PPath HANDLER_PATH = X3PPath.path(TEMPLATE_PATH,HANDLER);
	public static final X3PPath HANDLER_CONTENT_PATH = X3PPath.path(HANDLER_PATH,CONTENT);
	public static final X3PPath PARAMETER_PATH = X3PPath.path(HANDLER_PATH,PARAMETER);
	public static final X3PPath ETAG_PATH = X3PPath.path(TEMPLATE_PATH,ETAG);
	public static final X3PPath ETAG_CONTENT_PATH = X3PPath.path(ETAG_PATH,CONTENT);
	/**
	 * Rooted at template rather than module, so it matches template/handler/content where
	 * HANDLER_CONTENT_PATH expects module/template/handler/content.
	 */
	public static final X3PPath TEMPLATE_CONTENT_PATH = X3PPath.path(TEMPLATE,HANDLER,CONTENT);
	public static final X3PPath TEMPLATE_ETAG_PATH = X3PPath.path(TEMPLATE,ETAG,CONTENT);

	public static final String TITLE = "title";
	
	public static final String URI_PREFIX = "uri-prefix";

	/**
	 * Each of these paths is registered in activate as one whose elements may repeat.
	 */
	public static final X3PPath[] MULTIPLE_ELEMENTS = {TEMPLATE_PATH,HANDLER_PATH,PARAMETER_PATH,MODULES_LINK_PATH};

	/**
	 * The path set covers content under both the module-rooted and the template-rooted forms of
	 * handler and etag.
	 */
	public static final X3PWriterOptions DEFAULT_SERIALIZATION = new X3PWriterOptions(1,true,new X3PPath[]{ETAG_CONTENT_PATH,HANDLER_CONTENT_PATH,TEMPLATE_CONTENT_PATH,TEMPLATE_ETAG_PATH});
	
	/**
	 * Collection URI templates rooted at the "rt/modules" path.
	 */
	public static final CollectionUriTemplates URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates("rt/modules");
	
}
