/*
 * Converts APEX HTML or XHTML into plain HTML as the result is read. An X3P reader parses the body
 * and sends its events to HTMLWriter, which writes HTML text into a StringWriter; HTMLChunker
 * drains that buffer into UTF-8 byte chunks for a ChunkedInputStream. Elements in the XHTML
 * namespace or in no namespace are reproduced, while elements in other namespaces, and the text
 * inside them, are dropped. The output headers are the input headers merged with an HTML content
 * type.
 */
package oracle.dbtools.rt.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.x3p.X3PAttribute;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandler;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.WebException;

/**
 * Transcodes APEX HTML and XHTML to plain HTML.
 */
@Service
public class ApexHtmlTranscoder implements Transcoder {

	@Override
	public Entity apply(Entity entity) {
		try {
			final InputStream body = entity.body();
			final EntityHeaders headers = entity.headers();

			// The body is wrapped rather than read here, so parsing happens as the returned stream
			// is consumed. An IOException while setting up the reader becomes an internal-error
			// WebException.
			return Entities.entity(transform(body), transform(headers));
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	@Override
	public boolean canTransform(ContentType from, ContentType... to) {
		// The source must match APEX HTML or XHTML, and the requested targets must match HTML.
		return from.matches(FROM) && ContentType.matches(TO, to);
	}

	private EntityHeaders transform(final EntityHeaders headers) {
		// Combines the existing headers with a Content-Type of HTML through Entities.merge.
		return Entities.merge(headers, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.HTML));
	}

	private InputStream transform(final InputStream body) throws IOException {
		final X3PReader r = X3PFactory.newReader(body);
		return new ChunkedInputStream(new HTMLChunker(r));
	}

	/**
	 * Attributes named here are written bare, without their value: checked="checked" comes out as
	 * just checked.
	 */
	private static final List<String> COMPACT_BOOLEAN =
			Arrays.asList("async", "compact", "nowrap", "ismap", "declare", "noshade", "checked", "disabled", "readonly",
					"multiple", "selected", "noresize", "defer", "itemscope", "scoped", "reversed", "pubdate", "seamless",
					"loop", "autoplay", "controls", "required", "autofocus", "novalidate", "formnovalidate", "open",
					"hidden");

	private static final ContentType[] FROM = {ContentTypes.APEX_HTML, ContentTypes.XHTML};

	/**
	 * Void elements: their end events emit no closing tag, so <br></br> is written as <br>.
	 */
	private static final List<String> NO_CLOSE_TAG =
			Arrays.asList("area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link", "meta",
					"param");

	private static final List<String> RAW_TEXT = Arrays.asList("script", "style");

	private static final ContentType[] TO = {ContentTypes.HTML};

	private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

	private static final class HTMLChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker {

		HTMLChunker(X3PReader r) {
			this.r = r;
			this.text = new StringWriter();
			this.w = new HTMLWriter(text);

			// The handler must be attached before the first next() call so that every parse event
			// lands in the StringWriter.
			this.r.setHandler(w);
		}

		@Override
		public void close() throws IOException {
			Closeables.close(r);
		}

		@Override
		protected byte[] advance() {
			try {
				byte[] chunk = null;
				boolean empty = true;
				boolean more = true;
				// Keeps pulling parse events until one produces output or the reader runs out, so
				// an empty chunk is never returned. A null result means the reader ended without
				// further output.
				while(empty && more) {
					more = r.next();
					text.flush();
					// The buffer is cleared below after each chunk, so these bytes hold only text
					// written since the last chunk.
					final byte[] written = text.toString().getBytes(Charset.forName("UTF-8"));
					empty = 0 == written.length;
					if(!empty) {
						chunk = written;
						// Clearing the shared buffer here stops the next chunk from repeating this
						// output.
						text.getBuffer().delete(0, text.getBuffer().length());
					}
				}
				return chunk;
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}

		private final X3PReader r;
		private final StringWriter text;
		private final HTMLWriter w;
	}

	private static class HTMLWriter implements X3PHandler {

		private HTMLWriter(Writer writer) {
			this.writer = writer;
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			// Text is written only while the innermost open element is HTML, which hides
			// everything inside elements from other namespaces.
			if(isHtml()) {
				try {
					final String text = new String(ch, start, length);
					writer.write(rawText > 0 ? text : Text.escapeHtml(text));
				} catch (IOException e) {
					throw WebException.internalError(e);
				}

			}
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(final QName name) {
			final String tag = name.getLocalPart();
			if(isHtml() && RAW_TEXT.contains(tag)) {
				rawText--;
			}
			// isHtml() is read before the pop, so it reflects the element being closed.
			if(isHtml() && requiresCloseTag(tag)) {
				try {

					writer.append("</");
					writer.append(tag);
					writer.append(">");
				} catch (IOException e) {
					throw WebException.internalError(e);
				}
			}

			// Pops on every end event, HTML or not, matching the push that startElement makes for
			// every start event.
			context.pop();
		}

		@Override
		public void endPrefixMapping(final String prefix) {
		}

		@Override
		public void processingInstruction(final String target, final String data) {

		}

		@Override
		public void skippedEntity(final String name) {
		}

		@Override
		public void startDocument() {

		}

		@Override
		public void startElement(final QName name, final X3PAttributes atts) {
			if(isHtml(name)) {
				context.push(true);
				if(RAW_TEXT.contains(name.getLocalPart())) {
					rawText++;
				}
				try {
					writer.append("<");
					writer.append(name.getLocalPart());
					for(final X3PAttribute att : atts) {
						// Only attributes with no namespace are copied; namespaced attributes are
						// dropped.
						if(att.getName().getNamespaceURI().isEmpty()) {
							writer.append(" ");
							final String key = att.getName().getLocalPart();
							final String value = att.getValue();
							if(this.compactBoolean(key)) {
								writer.append(key);
							} else {
								writer.append(key);
								writer.append("=\"");
								writer.append(Text.escapeHtml(value));
								writer.append("\"");
							}
						}
					}
					writer.append(">");
				} catch (IOException e) {
					throw WebException.internalError(e);
				}
			} else {
				// A false entry is still pushed, so text and end tags inside the non-HTML element
				// are suppressed and the stack stays balanced.
				context.push(false);
			}

		}

		@Override
		public void startPrefixMapping(final String prefix, final String uri) {
		}

		private boolean compactBoolean(String attributeName) {
			return COMPACT_BOOLEAN.contains(attributeName);
		}

		private boolean isHtml() {
			return context.peek().booleanValue();
		}

		private boolean isHtml(final QName name) {
			// An empty namespace counts as HTML, so markup written without a namespace passes
			// through.
			return XHTML_NS.equals(name.getNamespaceURI()) || name.getNamespaceURI().isEmpty();
		}

		private boolean requiresCloseTag(String localPart) {
			return !NO_CLOSE_TAG.contains(localPart);
		}

		/**
		 * Holds one entry per open element, true when that element is HTML; the top entry decides
		 * whether characters and end tags are written.
		 */
		private final Stack<Boolean> context = new Stack<Boolean>();
		private final Writer writer;

		/**
		 * The number of open script and style elements: HTML reads their text as it is, so it is written unescaped.
		 */
		private int rawText;
	}
}
