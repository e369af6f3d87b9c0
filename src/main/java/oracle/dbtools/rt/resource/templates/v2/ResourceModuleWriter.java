/*
 * Writes a resource module as a document of ResourceTemplatesProfile.MEDIA_TYPE: a module element
 * holding its template elements, each holding its etag and handler elements, each handler holding
 * its content and parameter elements, laid out as ResourceTemplatesProfile.DEFAULT_SERIALIZATION says.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandler;
import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * Besides writing documents, its join, split and priority helpers are shared with
 * ResourceModuleReader and ResourceModules, so the document and the tables encode lists and
 * priorities the same way.
 */
final class ResourceModuleWriter {

	private ResourceModuleWriter() {
	}

	/**
	 * The whole document is built in memory as UTF-8 bytes, and the caller gets the finished
	 * array.
	 */
	static byte[] write(ResourceModule module) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		X3PHandler w = X3PFactory.newWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8),
				ResourceTemplatesProfile.DEFAULT_SERIALIZATION);
		w.startDocument();
		// Page size 0 and an empty origin list are passed as null (positive and join). The reader
		// turns their absence back into 0 and an empty list. Published is always written, as
		// "true" or "false".
		w.startElement(ResourceTemplatesProfile.MODULE, X3PFactory.attributes(ResourceTemplatesProfile.NAME, module.name(),
				ResourceTemplatesProfile.URI_PREFIX, module.uriPrefix(), ResourceTemplatesProfile.PARSING_SCHEMA,
				module.parsingSchema(), ResourceTemplatesProfile.PAGE_SIZE, positive(module.itemsPerPage()),
				ResourceTemplatesProfile.ORIGINS, join(module.originsAllowed()), ResourceTemplatesProfile.PUBLISHED,
				Boolean.toString(module.published())));
		for (ResourceTemplate template : module.templates()) {
			w.startElement(ResourceTemplatesProfile.TEMPLATE, X3PFactory.attributes(ResourceTemplatesProfile.PATTERN,
					template.uriTemplate().toString(), ResourceTemplatesProfile.PRIORITY, Integer.toString(priority(template))));
			// NONE writes no etag element and HASH writes an empty one; only QUERY adds a content
			// element with the query. ResourceModuleReader tells these apart by the element and
			// its content.
			if (template.etagType() != ResourceTemplate.ETagType.NONE) {
				w.startElement(ResourceTemplatesProfile.ETAG, X3PFactory.attributes());
				if (template.etagType() == ResourceTemplate.ETagType.QUERY) {
					content(w, template.etagQuery());
				}
				w.endElement(ResourceTemplatesProfile.ETAG);
			}
			for (ResourceHandler handler : module.handlers(template)) {
				w.startElement(ResourceTemplatesProfile.HANDLER, X3PFactory.attributes(ResourceTemplatesProfile.METHOD,
						handler.method(), ResourceTemplatesProfile.CONTENT_TYPE, handler.contentType(),
						ResourceTemplatesProfile.PAGE_SIZE, positive(handler.itemsPerPage()),
						ResourceTemplatesProfile.SECURITY_CONSTRAINT,
						handler.securityConstraint() == SecurityConstraint.NONE ? null : handler.securityConstraint().name(),
						ResourceTemplatesProfile.ACCEPT, join(java.util.Arrays.asList(handler.acceptableTypes()))));
				content(w, handler.content());
				for (ResourceParameter parameter : handler.parameters()) {
					// The alias is written only when the bind name differs from the original name.
					// The source kind is written in lower case, which the reader upper-cases
					// again.
					w.startElement(ResourceTemplatesProfile.PARAMETER, X3PFactory.attributes(ResourceTemplatesProfile.NAME,
							parameter.originalName(), ResourceTemplatesProfile.ALIASING,
							parameter.bindName().equals(parameter.originalName()) ? null : parameter.bindName(),
							ResourceTemplatesProfile.SOURCE, parameter.kind().name().toLowerCase(),
							ResourceTemplatesProfile.PRIMITIVE_TYPE, parameter.typeName(), ResourceTemplatesProfile.ACCESS,
							parameter.access().name()));
					w.endElement(ResourceTemplatesProfile.PARAMETER);
				}
				w.endElement(ResourceTemplatesProfile.HANDLER);
			}
			w.endElement(ResourceTemplatesProfile.TEMPLATE);
		}
		w.endElement(ResourceTemplatesProfile.MODULE);
		w.endDocument();
		return bytes.toByteArray();
	}

	/**
	 * @return the priority the template was given; its URI template ranks by that priority first,
	 *         then by the number of its literal characters (less than 1000)
	 */
	static int priority(ResourceTemplate template) {
		// The URI template's priority puts the given priority ahead of the literal count, which
		// stays under 1000. floorDiv drops the literal part and rounds toward negative infinity:
		// 3017 gives 3, and -1983 gives -2 where plain division would give -1.
		return Math.floorDiv(template.uriTemplate().priority(), 1000);
	}

	/**
	 * Joins with commas and no spaces: [a, b] gives "a,b"; an empty iterable gives null, so the
	 * attribute or column is left empty.
	 */
	static String join(Iterable<String> values) {
		StringBuilder b = new StringBuilder();
		for (String value : values) {
			if (b.length() > 0) {
				b.append(',');
			}
			b.append(value);
		}
		return b.length() == 0 ? null : b.toString();
	}

	/**
	 * The inverse of join: null gives an empty list, and "a, ,b" gives [a, b], each piece trimmed
	 * and blanks dropped.
	 */
	static List<String> split(String values) {
		List<String> list = new ArrayList<String>();
		if (values != null) {
			for (String value : values.split(",")) {
				if (!value.trim().isEmpty()) {
					list.add(value.trim());
				}
			}
		}
		return list;
	}

	/**
	 * Zero and negative sizes are left out.
	 */
	private static String positive(int n) {
		return n > 0 ? Integer.toString(n) : null;
	}

	/**
	 * The content element is always written, even for null text. The reader then reads it back as
	 * "" (getTextContent of an empty element), not null.
	 */
	private static void content(X3PHandler w, String text) {
		w.startElement(ResourceTemplatesProfile.CONTENT, X3PFactory.attributes());
		if (text != null) {
			w.characters(text.toCharArray(), 0, text.length());
		}
		w.endElement(ResourceTemplatesProfile.CONTENT);
	}
}
