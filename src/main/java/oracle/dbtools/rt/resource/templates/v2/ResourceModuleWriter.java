/*
 * Writes a resource module as a document of ResourceTemplatesProfile.MEDIA_TYPE: a module element
 * holding its template elements, each holding its etag and handler elements, each handler holding
 * its content and parameter elements.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.dbtools.rt.web.SecurityConstraint;

final class ResourceModuleWriter {

	private ResourceModuleWriter() {
	}

	static byte[] write(ResourceModule module) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, "UTF-8");
			w.setDefaultNamespace(ResourceTemplatesProfile._NS);
			w.writeStartDocument("UTF-8", "1.0");
			newLine(w, 0);
			start(w, ResourceTemplatesProfile.MODULE, false);
			w.writeDefaultNamespace(ResourceTemplatesProfile._NS);
			attribute(w, ResourceTemplatesProfile.NAME, module.name());
			attribute(w, ResourceTemplatesProfile.URI_PREFIX, module.uriPrefix());
			attribute(w, ResourceTemplatesProfile.PARSING_SCHEMA, module.parsingSchema());
			if (module.itemsPerPage() > 0) {
				attribute(w, ResourceTemplatesProfile.PAGE_SIZE, Integer.toString(module.itemsPerPage()));
			}
			attribute(w, ResourceTemplatesProfile.ORIGINS, join(module.originsAllowed()));
			attribute(w, ResourceTemplatesProfile.PUBLISHED, Boolean.toString(module.published()));
			for (ResourceTemplate template : module.templates()) {
				newLine(w, 1);
				start(w, ResourceTemplatesProfile.TEMPLATE, false);
				attribute(w, ResourceTemplatesProfile.PATTERN, template.uriTemplate().toString());
				attribute(w, ResourceTemplatesProfile.PRIORITY, Integer.toString(priority(template)));
				switch (template.etagType()) {
				case HASH:
					newLine(w, 2);
					start(w, ResourceTemplatesProfile.ETAG, true);
					break;
				case QUERY:
					newLine(w, 2);
					start(w, ResourceTemplatesProfile.ETAG, false);
					content(w, template.etagQuery());
					w.writeEndElement();
					break;
				default:
				}
				for (ResourceHandler handler : module.handlers(template)) {
					newLine(w, 2);
					start(w, ResourceTemplatesProfile.HANDLER, false);
					attribute(w, ResourceTemplatesProfile.METHOD, handler.method());
					attribute(w, ResourceTemplatesProfile.CONTENT_TYPE, handler.contentType());
					if (handler.itemsPerPage() > 0) {
						attribute(w, ResourceTemplatesProfile.PAGE_SIZE, Integer.toString(handler.itemsPerPage()));
					}
					if (handler.securityConstraint() != SecurityConstraint.NONE) {
						attribute(w, ResourceTemplatesProfile.SECURITY_CONSTRAINT, handler.securityConstraint().name());
					}
					attribute(w, ResourceTemplatesProfile.ACCEPT, join(java.util.Arrays.asList(handler.acceptableTypes())));
					newLine(w, 3);
					content(w, handler.content());
					for (ResourceParameter parameter : handler.parameters()) {
						newLine(w, 3);
						start(w, ResourceTemplatesProfile.PARAMETER, true);
						attribute(w, ResourceTemplatesProfile.NAME, parameter.originalName());
						if (!parameter.bindName().equals(parameter.originalName())) {
							attribute(w, ResourceTemplatesProfile.ALIASING, parameter.bindName());
						}
						attribute(w, ResourceTemplatesProfile.SOURCE, parameter.kind().name().toLowerCase());
						attribute(w, ResourceTemplatesProfile.PRIMITIVE_TYPE, parameter.typeName());
						attribute(w, ResourceTemplatesProfile.ACCESS, parameter.access().name());
					}
					newLine(w, 2);
					w.writeEndElement();
				}
				newLine(w, 1);
				w.writeEndElement();
			}
			newLine(w, 0);
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * @return the priority the template was given; its URI template ranks by that priority first,
	 *         then by the number of its literal characters (less than 1000)
	 */
	static int priority(ResourceTemplate template) {
		return Math.floorDiv(template.uriTemplate().priority(), 1000);
	}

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

	private static void start(XMLStreamWriter w, QName name, boolean empty) throws XMLStreamException {
		if (empty) {
			w.writeEmptyElement(name.getNamespaceURI(), name.getLocalPart());
		} else {
			w.writeStartElement(name.getNamespaceURI(), name.getLocalPart());
		}
	}

	private static void content(XMLStreamWriter w, String text) throws XMLStreamException {
		start(w, ResourceTemplatesProfile.CONTENT, false);
		if (text != null) {
			w.writeCharacters(text);
		}
		w.writeEndElement();
	}

	private static void attribute(XMLStreamWriter w, String name, String value) throws XMLStreamException {
		if (value != null) {
			w.writeAttribute(name, value);
		}
	}

	private static void newLine(XMLStreamWriter w, int depth) throws XMLStreamException {
		StringBuilder b = new StringBuilder("\n");
		for (int i = 0; i < depth; i++) {
			b.append(' ');
		}
		w.writeCharacters(b.toString());
	}
}
