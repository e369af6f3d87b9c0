/*
 * Reads a resource module document of ResourceTemplatesProfile.MEDIA_TYPE (the form
 * ResourceModuleWriter writes) into a ResourceModule with its templates, handlers and parameters,
 * and validates each of them. A value may be given as an attribute or as a child element of the
 * same name. A document that is not a valid module answers 400 Bad Request naming the field.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * Builds the whole module graph in one pass over a DOM tree and validates each piece as soon as it
 * is built, so the first invalid field ends the read with a 400 and nothing is returned.
 */
public class ResourceModuleReader implements TreeReader<TenantEntity> {

	public ResourceModuleReader(Validator validator) {
		this.validator = validator;
	}

	/**
	 * Module fields are read and validated before any template, and each template before its
	 * handlers. Each parameter is validated before it joins its handler, and each handler after
	 * build.
	 */
	@Override
	public TenantEntity read(CompoundPrincipal principal, InputStream in) throws IOException {
		Element root = parse(in).getDocumentElement();
		// The parser is namespace aware, so only the local name is compared: a root named "module"
		// in any namespace passes. Any other root fails, naming the field "module".
		if (!ResourceTemplatesProfile.MODULE.getLocalPart().equals(localName(root))) {
			throw invalid("module", localName(root));
		}
		ResourceModule module = new ResourceModule();
		module.name(value(root, ResourceTemplatesProfile.NAME));
		module.uriPrefix(value(root, ResourceTemplatesProfile.URI_PREFIX));
		module.parsingSchema(value(root, ResourceTemplatesProfile.PARSING_SCHEMA));
		// An absent or blank page size becomes 0, the value ResourceModuleWriter leaves out.
		module.itemsPerPage(number(root, ResourceTemplatesProfile.PAGE_SIZE));
		// Origins are one comma separated value, so " a, ,b " gives [a, b].
		module.originsAllowed(ResourceModuleWriter.split(value(root, ResourceTemplatesProfile.ORIGINS)));
		String published = value(root, ResourceTemplatesProfile.PUBLISHED);
		// An absent value means published. Otherwise only "true", in any case and after trimming,
		// gives true: "yes" gives false.
		module.published(published == null || Boolean.parseBoolean(published.trim()));
		// Validated before templates are added, so module level errors are reported first.
		validator.validate(module);

		for (Element t : children(root, ResourceTemplatesProfile.TEMPLATE)) {
			ResourceTemplate template = new ResourceTemplate();
			template.priority(number(t, ResourceTemplatesProfile.PRIORITY));
			// A pattern that ResourceTemplate rejects with IllegalArgumentException becomes a 400
			// naming the pattern field and quoting the raw text.
			try {
				template.pattern(value(t, ResourceTemplatesProfile.PATTERN));
			} catch (IllegalArgumentException e) {
				throw invalid(ResourceTemplatesProfile.PATTERN, value(t, ResourceTemplatesProfile.PATTERN));
			}
			// Only the first etag element counts. An etag element without a content element gives
			// the empty query, the same value loadTemplates sets for HASH rows; the writer writes
			// such an element for a template whose etag type is neither NONE nor QUERY. Without an
			// etag element, etagQuery is never called.
			List<Element> etags = children(t, ResourceTemplatesProfile.ETAG);
			if (!etags.isEmpty()) {
				// value takes a plain local name, so the QName's local part is passed.
				String query = value(etags.get(0), ResourceTemplatesProfile.CONTENT.getLocalPart());
				template.etagQuery(query == null ? "" : query);
			}
			validator.validate(template);

			List<ResourceHandler> handlers = new ArrayList<ResourceHandler>();
			for (Element h : children(t, ResourceTemplatesProfile.HANDLER)) {
				ResourceHandler.ResourceHandlerBuilder b = ResourceHandler.builder();
				String method = value(h, ResourceTemplatesProfile.METHOD);
				// Trimmed and upper-cased with Locale.ROOT, so " get " becomes "GET" and meets the
				// handler's GET|POST|PUT|DELETE pattern whatever the default locale. A missing
				// method stays null for the validator to reject.
				b.method(method == null ? null : method.trim().toUpperCase(Locale.ROOT));
				b.contentType(value(h, ResourceTemplatesProfile.CONTENT_TYPE));
				b.content(value(h, ResourceTemplatesProfile.CONTENT.getLocalPart()));
				b.itemsPerPage(number(h, ResourceTemplatesProfile.PAGE_SIZE));
				// An absent or blank constraint becomes NONE, which the writer leaves out.
				b.securityConstraint(securityConstraint(value(h, ResourceTemplatesProfile.SECURITY_CONSTRAINT)));
				for (String type : ResourceModuleWriter.split(value(h, ResourceTemplatesProfile.ACCEPT))) {
					b.acceptableType(type);
				}
				for (Element p : children(h, ResourceTemplatesProfile.PARAMETER)) {
					// Arguments in order: name, alias, source kind (default URI), primitive type
					// (an unknown one fails with 400) and access (default IN).
					ResourceParameter parameter = new ResourceParameter(value(p, ResourceTemplatesProfile.NAME),
							value(p, ResourceTemplatesProfile.ALIASING), kind(value(p, ResourceTemplatesProfile.SOURCE)),
							primitiveType(value(p, ResourceTemplatesProfile.PRIMITIVE_TYPE)),
							access(value(p, ResourceTemplatesProfile.ACCESS)));
					validator.validate(parameter);
					b.parameter(parameter);
				}
				// build copies the accept and parameter lists into arrays, so later builder calls
				// do not change this handler.
				ResourceHandler handler = b.build();
				validator.validate(handler);
				handlers.add(handler);
			}
			// Handlers are stored under this template's identity, and module.add copies the list.
			module.add(template, handlers);
		}
		return module;
	}

	/**
	 * Any parse failure becomes a 400 carrying the parser's message, not an IOException.
	 */
	private static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing caps entity expansion, and disallow-doctype-decl makes any
			// document with a DOCTYPE fail to parse, so no external entity is ever loaded. Such a
			// document ends in the SAXException branch below.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in);
		} catch (SAXException e) {
			throw WebException.badRequest(Reason.reason("module", new TranslatableMessage(ResourceTemplateMessages.class,
					ResourceTemplateMessages.ResourceModuleReader_0, "The resource module document is not well formed: {0}",
					new Object[] { e.getMessage() })));
		} catch (ParserConfigurationException e) {
			// setFeature throws this when the parser lacks one of the features above, so that
			// shows up as a server error rather than a 400.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getLocalName is null for nodes built without namespace support. The node name is used then.
	 */
	private static String localName(Node node) {
		return node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
	}

	private static List<Element> children(Element parent, QName name) {
		return children(parent, name.getLocalPart());
	}

	/**
	 * Only direct children are matched, by local name in any namespace, in document order;
	 * grandchildren of the same name are ignored.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(localName(n))) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/*
	 * The attribute of that name, else the text of the first child element of that name, else null.
	 */
	private static String value(Element e, String name) {
		// hasAttribute is checked first because getAttribute returns "" both for an empty
		// attribute and for a missing one. An attribute, even an empty one, wins over a child
		// element.
		if (e.hasAttribute(name)) {
			return e.getAttribute(name);
		}
		List<Element> children = children(e, name);
		if (children.isEmpty()) {
			return null;
		}
		// getTextContent joins the text of every descendant, so markup inside the element is
		// dropped and only its text is kept.
		return children.get(0).getTextContent();
	}

	/**
	 * Absent or blank gives 0, and " 12 " gives 12. "12.5", "x", or a value beyond int range
	 * (NumberFormatException) gives a 400 naming the field.
	 */
	private static int number(Element e, String name) {
		String text = value(e, name);
		if (text == null || text.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException ex) {
			throw invalid(name, text);
		}
	}

	/**
	 * Matched case-insensitively against the enum names after trimming; an unknown name gives a
	 * 400.
	 */
	private static SecurityConstraint securityConstraint(String text) {
		if (text == null || text.trim().isEmpty()) {
			return SecurityConstraint.NONE;
		}
		try {
			return SecurityConstraint.valueOf(text.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw handlerError(ResourceTemplateMessages.ResourceHandlerReader_0, ResourceTemplatesProfile.SECURITY_CONSTRAINT,
					"Unknown security constraint: {0}", text);
		}
	}

	/**
	 * Any text that ResourceParameter.primitiveType maps to null, absent text included if it does
	 * so, gives a 400 on the primitive type field.
	 */
	private static Class<?> primitiveType(String text) {
		Class<?> type = ResourceParameter.primitiveType(text);
		if (type == null) {
			throw handlerError(ResourceTemplateMessages.ResourceHandlerReader_1, ResourceTemplatesProfile.PRIMITIVE_TYPE,
					"Unknown parameter type: {0}", text);
		}
		return type;
	}

	/**
	 * A missing access means an IN parameter, one whose value ResourceHandler.inbound binds into
	 * the source.
	 */
	private static ParameterAccess access(String text) {
		if (text == null || text.trim().isEmpty()) {
			return ParameterAccess.IN;
		}
		try {
			return ParameterAccess.valueOf(text.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw handlerError(ResourceTemplateMessages.ResourceHandlerReader_2, ResourceTemplatesProfile.ACCESS,
					"Unknown parameter access: {0}", text);
		}
	}

	/**
	 * A missing source means a URI parameter. The writer writes kinds in lower case, and they are
	 * upper-cased here before valueOf.
	 */
	private static ResourceParameter.Kind kind(String text) {
		if (text == null || text.trim().isEmpty()) {
			return ResourceParameter.Kind.URI;
		}
		try {
			return ResourceParameter.Kind.valueOf(text.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw handlerError(ResourceTemplateMessages.ResourceHandlerReader_3, ResourceTemplatesProfile.SOURCE,
					"Unknown parameter source: {0}", text);
		}
	}

	/**
	 * The message key picks the translated text; text is the fallback pattern, and value fills its
	 * {0}.
	 */
	private static WebException handlerError(String key, String field, String text, String value) {
		return WebException.badRequest(Reason.reason(field,
				new TranslatableMessage(ResourceTemplateMessages.class, key, text, new Object[] { value })));
	}

	/**
	 * Fills {0} with the field and {1} with the value: field "priority" and value "x" give "The
	 * value: x is not valid for: priority".
	 */
	private static WebException invalid(String field, String value) {
		return WebException.badRequest(Reason.reason(field, new TranslatableMessage(ResourceTemplateMessages.class,
				"Validator.1", "The value: {1} is not valid for: {0}", new Object[] { field, value })));
	}

	private final Validator validator;
}
